/*
 * Reads a BigQuery table into Spark, keeps the rows picked by a watermark range, a chunk filter or
 * neither, adds audit columns, lowercases every column name and saves the result to a storage
 * path, partitioned when partition columns are given. main decodes a Base64 JSON argument into
 * JobArg, splits it into the smaller config case classes and hands them to extractData.
 * extractData creates the session, builds the filter, reads the table, then calls appendAuditCols
 * and outputSelectedColsToFileSystem in that order. The session must exist with its time zone set
 * before appendAuditCols runs, because getLocalTimeStamp reads it from the active session.
 */
package io.milerix.bigquery

import java.text.SimpleDateFormat

import com.google.cloud.spark.bigquery._
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.commons.codec.digest.DigestUtils
import org.json4s.jackson.JsonMethods._
import org.json4s.DefaultFormats

import java.util.{Base64, Date, TimeZone}


object Extractor  {
  /**
   * Mutable object state, set by main only when the argument carries a split count; extractData
   * gets it as a parameter rather than reading this field.
   */
  var num_of_split: Option[Int] = None

  /**
   * Used inside the row-id UDF, so it runs once per row on the concatenated natural-key string.
   */
  def getHex(colval : String) = {
    DigestUtils.md5Hex(colval)
  }


  def main(args: Array[String]) : Unit = {

    val argJsonStrBase64 = args(0)
    // args(0) must be Base64 text whose decoded bytes are the JSON job description, read with the
    // platform default charset.
    val argJsonStr : String = new String(Base64.getDecoder.decode(argJsonStrBase64))
    val argJson = parse(argJsonStr)
    implicit val formats = DefaultFormats
    // number_of_splits is an Option, so a JSON argument without it extracts as None.
    val jobArg = argJson.extract[JobArg]

    val appName = jobArg.appName
    val master = jobArg.master
    val timeZoneStr = jobArg.timeZoneStr
    val appInfo = AppInfo(appName, master, timeZoneStr)

    // read the optional arguments, if not set them to default value
    val syncType =  jobArg.syncType
    val watermarkCol = jobArg.watermarkCol
    // Always empty here; nothing in this object reads watermarkColType afterwards.
    val watermarkColType = ""
    val lowWatermark = jobArg.lowWatermark
    val highWatermark = jobArg.highWatermark

    val watermarkInfo = WatermarkInfo(syncType, watermarkCol, watermarkColType, lowWatermark, highWatermark)

    val credType = jobArg.credType
    val credStr = jobArg.credStr

    val chunkStr = jobArg.chunk
    val chunk_col = jobArg.chunkColumn
    val chunk_val = jobArg.chunkValue
    val chunk_format = jobArg.chunkFormat
    if (jobArg.number_of_splits.isDefined)  {
      num_of_split = jobArg.number_of_splits
    }



    // The credential is Base64-encoded here and extractData puts it into the session's credentials
    // setting unless credType is default (any case).
    val credStrBase64  = new String(Base64.getEncoder.encode(credStr.getBytes))
    val credential = Credential(credType, credStrBase64)

    //Bigquery section
    val project_id = jobArg.projectId
    val dataset = jobArg.dataset
    val tablename = jobArg.tableName
    val sourceConf = SourceConf(project_id,dataset,tablename,watermarkInfo)

    val partitionColNames = jobArg.partitionColNames
    val naturalKeyColNames = jobArg.naturalKeyNames
    val storageFormat = jobArg.storageFormat
    val dataLakePath = jobArg.dataLakePath
    val targetConf = TargetConf(partitionColNames, naturalKeyColNames, storageFormat,dataLakePath)
    println("printing chunk")
    println(chunkStr)

    println("In gcp-spark Extractor")

    // The returned DataFrame is discarded; the save inside extractData is what matters.
    extractData(appInfo, credential, sourceConf, targetConf,chunkStr,chunk_col,chunk_val,chunk_format,num_of_split)

  }


  /**
   * syncType full (any case) means no watermark filter and status I; any other value filters on
   * lowWatermark..highWatermark and gives status U.
   */
  case class WatermarkInfo (syncType: String = "full", watermarkCol: String, watermarkColType: String,
                            lowWatermark: String, highWatermark: String)

  case class TargetConf(partitionColNames: List[String], naturalKeyColNames: List[String], storageFormat: String, dataLakePath:String)

  /**
   * Contains application information. This is mandatory piece of information for every application
   */
  case class AppInfo(appName: String, master: String, timeZoneStr: String = "UTC")

  /**
   * Abstraction for credential type and credential string
   */
  case class Credential(credType: String = "default", credStr: String)

  /**
   * Specifies source database and table information
   */
  case class SourceConf( projectId: String, dataset:String, table:String,  watermarkInfo: WatermarkInfo)

  /**
   * Field names must match the JSON keys of the decoded argument.
   */
  case class JobArg(appName: String, master: String, timeZoneStr: String = "UTC",
                    syncType: String = "full", watermarkCol: String, watermarkColType: String, lowWatermark: String, highWatermark: String,
                    credType: String = "default", credStr: String,
                    projectId: String, dataset:String, tableName:String,
                    partitionColNames: List[String], naturalKeyNames: List[String], storageFormat: String, dataLakePath: String,
                    chunk:String,chunkColumn:String,chunkValue:String, chunkFormat:String,
                    number_of_splits: Option[Int])

  def appendAuditCols(df: DataFrame, watermarkInfo: WatermarkInfo, targetConf: TargetConf): DataFrame = {
    // add default audit columns
    val watermarkColName = watermarkInfo.watermarkCol
    var currTime = getLocalTimeStamp
    val iwDateFormat = new SimpleDateFormat("yyyy-MM-dd")
    // SimpleDateFormat.parse reads only the leading date, so a value like Y-M-D h:m:s yields its
    // date part; parse and format share the JVM zone, so no shift occurs.
    val dateString = iwDateFormat.format(iwDateFormat.parse(currTime))

    val iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime))

    // Far-future sentinel used for all four end columns, marking each row as still open.
    val endDateStr = "9999-09-09 09:09:09"
    val endTimestampStr = "9999-09-09 09:09:09"

    // With an empty watermark column the run time stands in as source start; otherwise the
    // watermark column itself is cast to date and timestamp.
    val noWatermarkCol = "".equals(watermarkColName)
    val srcStartDate =  if (noWatermarkCol)  lit(dateString) else col(watermarkColName)
    val srcStartTimestamp = if (noWatermarkCol)  lit(timeStampString) else col(watermarkColName)

    // Each key value is followed by ":##:", so key values 1 and 2 hash the string "1:##:2:##:"; a
    // null key value counts as "NULL".
    val concatenatedNaturalKeys = targetConf.naturalKeyColNames.flatMap(name => List(coalesce(col(name).cast("string"), lit("NULL")), lit(":##:")))
    val rowIdUDF = udf((colval : String) => getHex(colval))
    // With no natural keys every row gets one constant hash instead of a per-row value.
    val ziwRowID = if (targetConf.naturalKeyColNames.isEmpty) lit(DigestUtils.md5Hex("NULL:##:")) else
      rowIdUDF(concat(concatenatedNaturalKeys: _*))

    val isTruncateReload = "full".equalsIgnoreCase(watermarkInfo.syncType)
    val status = if (isTruncateReload) "I" else "U"

    // Audit columns are appended after the source columns; extractData later lowercases their
    // names.
    df.withColumn(AuditCol.ZIW_ROW_ID, ziwRowID)
      .withColumn(AuditCol.ZIW_SOURCE_START_DATE, srcStartDate.cast("date"))
      .withColumn(AuditCol.ZIW_SOURCE_START_TIMESTAMP, srcStartTimestamp.cast("timestamp"))
      .withColumn(AuditCol.ZIW_TARGET_START_TIMESTAMP, lit(timeStampString).cast("timestamp"))
      .withColumn(AuditCol.ZIW_TARGET_START_DATE, lit(dateString).cast("date"))
      .withColumn(AuditCol.ZIW_SOURCE_END_DATE, lit(endDateStr).cast("date"))
      .withColumn(AuditCol.ZIW_SOURCE_END_TIMESTAMP, lit(endTimestampStr).cast("timestamp"))
      .withColumn(AuditCol.ZIW_TARGET_END_DATE, lit(endDateStr).cast("date"))
      .withColumn(AuditCol.ZIW_TARGET_END_TIMESTAMP, lit(endTimestampStr).cast("timestamp"))
      .withColumn(AuditCol.ZIW_ACTIVE, lit("true"))
      .withColumn(AuditCol.ZIW_IS_DELETED, lit("false"))
      .withColumn(AuditCol.ZIW_STATUS_FLAG, lit(status))
  }

  private def extractData(appInfo: AppInfo, credential: Credential,
                          sourceConf: SourceConf, targetConf: TargetConf,chunkStr:String,chunkCol:String,chunkVal:String,chunkFormat:String,num_of_split:Option[Int]): DataFrame = {
    val spark = SparkSession.builder().appName(appInfo.appName).master(appInfo.master).getOrCreate()
    // Set before appendAuditCols, whose timestamp formatting and casts both use this zone.
    spark.conf.set("spark.sql.session.timeZone", appInfo.timeZoneStr)

    if (!("default".equalsIgnoreCase(credential.credType))) {
      spark.conf.set("credentials", credential.credStr)
    }

    val watermarkInfo = sourceConf.watermarkInfo
    // The bounds go in verbatim as quoted literals: column ts, low a, high b gives `ts` >= 'a' and
    // `ts` <= 'b', inclusive at both ends.
    var where_clause = s"`${watermarkInfo.watermarkCol}` >= '${watermarkInfo.lowWatermark}' and `${watermarkInfo.watermarkCol}` <= '${watermarkInfo.highWatermark}'"

    if ("full".equalsIgnoreCase(watermarkInfo.syncType)) {
      where_clause = "1=1"
    }

    // A non-empty chunk replaces both the watermark clause and 1=1; with no chunk format it is an
    // equality, so column region and value EU give `region`='EU'.
    if(chunkStr.isEmpty == false)
    {
      if(chunkFormat.isEmpty)
        {
          where_clause = s"`${chunkCol}`='${chunkVal}'"
        }
        else
        {
          where_clause = getChunkWhereClause(chunkFormat,chunkCol,chunkVal)
          println(where_clause)
        }
    }

    val fullyQualifiedTableName = Array(sourceConf.projectId, sourceConf.dataset, sourceConf.table).mkString(".")
    println(s"Where Clause: ${where_clause}")
    println(s"Fully Qualified name: ${fullyQualifiedTableName}")
    // The filter string is passed to where on the BigQuery read.
    var df = spark.read.bigquery(fullyQualifiedTableName).where(where_clause)

    // When a split count is present the read is rebuilt with the parallelism option and the first
    // DataFrame is dropped; the match needs only Some because isDefined guards it.
    if (num_of_split.isDefined)
      {
        println(num_of_split)
        num_of_split match  {
          case Some(num_of_split) =>  df = spark.read.option("parallelism",num_of_split).bigquery(fullyQualifiedTableName).where(where_clause)
        }
      }
    println("Number of rows:")
    // count runs a full Spark job over the filtered table just for this log line.
    println(df.count())
    println("Number of Partitions:")
    println(df.rdd.getNumPartitions)
    val partitionColNames = targetConf.partitionColNames
    val targetDF = appendAuditCols(df, watermarkInfo, targetConf)
    // Spark resolves names case-insensitively by default, so selecting each name lowercased
    // renames the column.
    val outputDF = targetDF.selectExpr(targetDF.columns.map(_.toLowerCase): _*)

    outputSelectedColsToFileSystem(targetConf, partitionColNames, outputDF)

    outputDF
  }

  /**
   * With no partition columns the frame is written as is. Otherwise each partition column c is
   * copied to ziw__c and the copies drive partitionBy, so c itself stays in the data files.
   */
  private def outputSelectedColsToFileSystem(targetConf: TargetConf, partitionColNames: List[String], outputDF: DataFrame): Unit = {
    if (partitionColNames.isEmpty) {
      outputDF.write.format(targetConf.storageFormat).save(targetConf.dataLakePath)
    } else {
      // Partition names are lowercased only to match outputDF's already lowercased names when
      // excluding them below.
      val lowercasePartitionCols = partitionColNames.map((p) => p.toLowerCase())
      val colNamePairs = partitionColNames.map { x => (x, s"ziw__$x") }
      val dummyPartitions = colNamePairs.map(tuple => tuple._2)
      val ingestionCompatibleDF = colNamePairs.foldLeft(outputDF) {
        (df, colTuple) => df.withColumn(colTuple._2, col(colTuple._1))
      }
      val auditCols = outputDF.columns.filter(p => p.startsWith(AuditCol.AUDIT_COLUMN_PREFIX))
      val originalCols = outputDF.columns.filter(p => !p.startsWith(AuditCol.AUDIT_COLUMN_PREFIX))
      val nonPartitionCols = originalCols.filter(name => !(lowercasePartitionCols contains name))
      // Final order: audit columns, other source columns, the partition columns, then their ziw__
      // copies, which are the directory keys.
      val orderedColNames = (auditCols ++ nonPartitionCols ++ partitionColNames ++ dummyPartitions)

      // The arguments to select and partitionBy with a star (*) need to be expanded with : _*
      ingestionCompatibleDF.selectExpr(orderedColNames: _*).
        write.partitionBy(dummyPartitions: _*).
        format(targetConf.storageFormat).save(targetConf.dataLakePath)
    }
  }

  def getLocalTimeStamp: String = {
    // SparkSession.active throws when no session exists, so this needs extractData to have created
    // one first.
    val sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Formatted in the session time zone, which later casts this string.
    sdfDate.setTimeZone(TimeZone.getTimeZone(SparkSession.active.conf.get("spark.sql.session.timeZone")))
    sdfDate.format(new Date())
  }

  /**
   * Builds a Spark SQL predicate on the chunk column. YEAR, MONTH, DAY and QUARTER compare a
   * number unquoted; YEARMONTH and MONTHDAY compare against a quoted concatenation without zero
   * padding, so March 2021 is 20213. An unknown format returns an empty string.
   */
  def getChunkWhereClause(chunkFormat:String,chunkColumn:String,chunkValue:String):String={

    var chunkWhereClause=""

    if(chunkFormat.equalsIgnoreCase("YEAR")){
      chunkWhereClause=s"year(${chunkColumn})=${chunkValue}"
    }
    else if(chunkFormat.equalsIgnoreCase("MONTH")){
      chunkWhereClause=s"month(${chunkColumn})=${chunkValue}"
    }
    else if(chunkFormat.equalsIgnoreCase("DAY")){
      chunkWhereClause=s"day(${chunkColumn})=${chunkValue}"
    }
    else if(chunkFormat.equalsIgnoreCase("QUARTER")){
      chunkWhereClause=s"quarter(${chunkColumn})=${chunkValue}"
    }
    else if(chunkFormat.equalsIgnoreCase("YEARMONTH")){
      chunkWhereClause=s"concat(year(${chunkColumn}),month(${chunkColumn}))='${chunkValue}'"
    }
    else if(chunkFormat.equalsIgnoreCase("MONTHDAY")){
      chunkWhereClause=s"concat(month(${chunkColumn}),day(${chunkColumn}))='${chunkValue}'"
    }

    chunkWhereClause
  }

}
