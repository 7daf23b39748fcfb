/*
 * End-to-end tests of the Extractor job, run in one shared Spark session against a local BigQuery
 * table of three rows. Each run encodes a JobArg as Base64 JSON, passes it to Extractor.main, then
 * reads back the lake output it wrote. The full extract made when the object loads is reused by
 * the tests that only inspect it. Direct calls cover chunk where-clauses and audit columns.
 */
package io.milerix.bigquery

import java.io.File
import java.nio.file.Files
import java.sql.{Date, Timestamp}
import java.util.Base64

import io.milerix.bigquery.Extractor.{JobArg, TargetConf, WatermarkInfo}
import org.apache.commons.codec.digest.DigestUtils
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object ExtractorTest {
  private val dir = Files.createTempDirectory("bq")
  // Points the bigquery reader at this directory, where a table p.d.t is read from dir/p/d/t.
  System.setProperty("spark.bigquery.stub.dir", dir.toString)
  Files.write(Files.createDirectories(dir.resolve("p/d/t")).resolve("rows.json"),
    """{"Id": 1, "region": "EU", "ts": "2024-03-15 08:00:00"}
      |{"Id": 2, "region": "US", "ts": "2024-03-28 17:30:00"}
      |{"Id": 3, "region": "EU", "ts": "2024-11-02 11:15:00"}""".stripMargin.getBytes)

  /**
   * Base argument: full sync of table t in project p and dataset d, natural keys Id and region,
   * parquet output, no partitions and no split count.
   */
  val arg = JobArg("t", "local[2]", "UTC", "full", "", "", "", "", "default", "", "p", "d", "t",
    Nil, List("Id", "region"), "parquet", "", "", "", "", "", None)

  def start(json: String): Unit = Extractor.main(Array(Base64.getEncoder.encodeToString(json.getBytes)))

  def run(a: JobArg): (String, DataFrame) = {
    // Each run writes to a fresh directory, so outputs of different tests never mix.
    val out = Files.createTempDirectory("lake").resolve("out").toString
    // Clears the split count kept on Extractor, so a count from an earlier run does not carry into
    // this one.
    Extractor.num_of_split = None
    start(Serialization.write(a.copy(dataLakePath = out))(DefaultFormats))
    (out, SparkSession.active.read.format(a.storageFormat).load(out))
  }

  def ids(df: DataFrame): Seq[Long] = df.select("id").collect().map(_.getLong(0)).sorted.toSeq

  // The first run starts Spark from the job argument alone.
  val full: DataFrame = run(arg)._2
}

class ExtractorTest {
  import ExtractorTest._

  @Test def fullExtractWritesEveryRowWithAuditColumns(): Unit = {
    // Output column names are lower-cased, so the key Id is read back as id.
    assertTrue(full.columns.forall(c => c == c.toLowerCase))
    val rows = full.select("id", "region", AuditCol.ZIW_ROW_ID, AuditCol.ZIW_STATUS_FLAG).collect()
    assertEquals(3, rows.length)
    rows.foreach { r =>
      // Row id is the MD5 of each key value followed by ":##:", e.g. md5("1:##:EU:##:") for id 1.
      assertEquals(DigestUtils.md5Hex(s"${r.getLong(0)}:##:${r.getString(1)}:##:"), r.getString(2))
      assertEquals("I", r.getString(3))
    }
  }

  @Test def incrementalExtractReadsOnlyRowsInRange(): Unit = {
    val df = run(arg.copy(syncType = "incremental", watermarkCol = "ts", lowWatermark = "2024-03-20",
      highWatermark = "2024-12-31"))._2
    // The low watermark 2024-03-20 drops row 1 (2024-03-15) and keeps rows 2 and 3.
    assertEquals(Seq(2L, 3L), ids(df))
    assertEquals(0, df.where(s"${AuditCol.ZIW_STATUS_FLAG} != 'U'").count())
    assertEquals(0, df.where(s"${AuditCol.ZIW_SOURCE_START_TIMESTAMP} != cast(ts as timestamp)").count())
  }

  @Test def partitionedWriteAddsCopiesAndOrdersColumns(): Unit = {
    val (out, df) = run(arg.copy(partitionColNames = List("region")))
    assertTrue(new File(out, "ziw__region=EU").isDirectory && new File(out, "ziw__region=US").isDirectory)
    assertTrue(df.columns.take(12).forall(_.startsWith(AuditCol.AUDIT_COLUMN_PREFIX)))
    // Twelve audit columns come first; the partition column moves after the other source columns
    // and its ziw__ copy goes last.
    assertEquals(Seq("id", "ts", "region", "ziw__region"), df.columns.drop(12).toSeq)
  }

  @Test def chunkFiltersByValueOrFormat(): Unit = {
    assertEquals(Seq(1L, 3L), ids(run(arg.copy(chunk = "c", chunkColumn = "region", chunkValue = "EU"))._2))
    // YEARMONTH joins the year and an unpadded month, so March 2024 gives "20243" and matches rows
    // 1 and 2; row 3 gives "202411".
    assertEquals(Seq(1L, 2L), ids(run(arg.copy(chunk = "c", chunkColumn = "ts", chunkValue = "20243",
      chunkFormat = "YEARMONTH"))._2))
  }

  @Test def splitsSetTheNumberOfPartitionsRead(): Unit = {
    val out = run(arg.copy(number_of_splits = Some(3)))._1
    // A split count of 3 repartitions the read into three partitions, which write three part
    // files.
    assertEquals(3, new File(out).list().count(_.startsWith("part-")))
  }

  @Test def settingsReachSpark(): Unit = {
    run(arg.copy(credType = "json", credStr = "secret", timeZoneStr = "Asia/Tokyo"))
    // The credential string is stored Base64-encoded.
    assertEquals(Base64.getEncoder.encodeToString("secret".getBytes), SparkSession.active.conf.get("credentials"))
    assertEquals("Asia/Tokyo", SparkSession.active.conf.get("spark.sql.session.timeZone"))
  }

  @Test def badArgumentFails(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => Extractor.main(Array("{not base64}")))
    // Removing tableName from the JSON makes extraction fail with a json4s MappingException.
    val noTable = Serialization.write(arg)(DefaultFormats).replace("\"tableName\":\"t\",", "")
    assertThrows(classOf[org.json4s.MappingException], () => start(noTable))
  }

  @Test def chunkWhereClauseForEachFormat(): Unit = {
    Seq("YEAR" -> "year(c)=v", "month" -> "month(c)=v", "DAY" -> "day(c)=v", "QUARTER" -> "quarter(c)=v",
      "YEARMONTH" -> "concat(year(c),month(c))='v'", "MONTHDAY" -> "concat(month(c),day(c))='v'", "WEEK" -> "")
      .foreach { case (format, clause) => assertEquals(clause, Extractor.getChunkWhereClause(format, "c", "v")) }
  }

  @Test def auditColumnsWithoutOrWithNullNaturalKeysOrWithWatermark(): Unit = {
    val src = full.sparkSession.sql("select timestamp'2024-03-15 08:00:00' as ts, cast(null as string) as k")
    def audit(watermarkCol: String, keys: List[String] = Nil) =
      Extractor.appendAuditCols(src, WatermarkInfo("full", watermarkCol, "", "", ""), TargetConf(Nil, keys, "", "")).first()
    val noKeys = audit("")
    // With no keys, or only a null key, the hashed text is "NULL:##:".
    assertEquals(DigestUtils.md5Hex("NULL:##:"), noKeys.getAs[String](AuditCol.ZIW_ROW_ID))
    assertEquals(DigestUtils.md5Hex("NULL:##:"), audit("", List("k")).getAs[String](AuditCol.ZIW_ROW_ID))
    assertEquals(noKeys.getAs[Timestamp](AuditCol.ZIW_TARGET_START_TIMESTAMP), noKeys.getAs[Timestamp](AuditCol.ZIW_SOURCE_START_TIMESTAMP))
    // With watermark column ts, the source start date is the date part of ts.
    assertEquals(Date.valueOf("2024-03-15"), audit("ts").getAs[Date](AuditCol.ZIW_SOURCE_START_DATE))
  }
}
