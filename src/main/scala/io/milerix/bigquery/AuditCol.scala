/*
 * Defines fixed lowercase name strings in one object, so callers can refer to each by a constant
 * instead of repeating the literal; every name shares a single prefix.
 */
package io.milerix.bigquery

object AuditCol {
  val ZIW_SOURCE_START_DATE = "ziw_source_start_date"
  val ZIW_SOURCE_START_TIMESTAMP = "ziw_source_start_timestamp"
  val ZIW_TARGET_START_DATE = "ziw_target_start_date"
  val ZIW_TARGET_START_TIMESTAMP = "ziw_target_start_timestamp"

  val ZIW_TARGET_END_DATE = "ziw_target_end_date"
  val ZIW_TARGET_END_TIMESTAMP = "ziw_target_end_timestamp"
  val ZIW_SOURCE_END_DATE = "ziw_source_end_date"
  val ZIW_SOURCE_END_TIMESTAMP = "ziw_source_end_timestamp"

  val ZIW_ACTIVE = "ziw_active"
  val ZIW_IS_DELETED = "ziw_is_deleted"
  val ZIW_ROW_ID = "ziw_row_id"

  val ZIW_STATUS_FLAG = "ziw_status_flag"
  val ZIW_SCN = "ziw_scn"
  val ZIW_OFFSET = "ziw_offset"
  val ZIW_FILENAME = "ziw_filename"

  val ZIW_CREATED_TIMESTAMP = "ziw_created_timestamp"
  val ZIW_UPDATED_TIMESTAMP = "ziw_updated_timestamp"

  /**
   * Each other constant here begins with this prefix, so one startsWith test against it matches
   * all of them.
   */
  val AUDIT_COLUMN_PREFIX = "ziw_"

}
