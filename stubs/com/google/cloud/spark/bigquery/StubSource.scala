// Stand-in for the BigQuery connector's data source: reads a table from local JSON-lines files with
// Spark's JSON reader; the "parallelism" option sets the number of partitions read.
package com.google.cloud.spark.bigquery

import java.nio.file.Paths

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider, TableScan}
import org.apache.spark.sql.types.StructType

class StubSource extends RelationProvider {
  override def createRelation(context: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val Array(project, dataset, table) = parameters("path").split('.')
    val read = context.read.json(Paths.get(context.getConf("spark.bigquery.stub.dir"), project, dataset, table).toString)
    val data = parameters.get("parallelism").fold(read)(n => read.repartition(n.toInt))
    new BaseRelation with TableScan {
      override def sqlContext: SQLContext = context
      override def schema: StructType = data.schema
      override def buildScan(): RDD[Row] = data.rdd
    }
  }
}
