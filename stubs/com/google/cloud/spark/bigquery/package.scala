// Stand-in for the BigQuery connector and the BigQuery service: `spark.read.bigquery("project.dataset.table")`
// reads the JSON-lines files under <spark.bigquery.stub.dir>/project/dataset/table.
package com.google.cloud.spark

import org.apache.spark.sql.{DataFrame, DataFrameReader}

package object bigquery {
  implicit class BigQueryDataFrameReader(reader: DataFrameReader) {
    def bigquery(table: String): DataFrame = reader.format(classOf[StubSource].getName).load(table)
  }
}
