/*
 * Opens the UCL360.db SQLite file through SQLiteOpenHelper, creates the base tables in onCreate
 * and brings the schema forward in upgradeByVersion. Schema level is tracked by a version string
 * in the info table, not by the int given to the constructor: onCreate seeds V1.0.1, onUpgrade
 * only logs, and upgradeByVersion reads the string, applies each later step in order and writes
 * V1.0.8. The columns and tables DbUtils needs beyond onCreate's set, such as task_info.opRole,
 * business_config, ota_sw_versions and feature_info, exist only once upgradeByVersion has run.
 */
package app.database;

import app.logging.UclLog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {
    //数据库名称
    private static final String DB_NAME="UCL360.db";

    /**
     * dbVersion goes to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when
     * the number rises; since onUpgrade changes nothing, raising dbVersion alone leaves the schema
     * as it was.
     */
    public SqliteHelper(Context context,final int dbVersion) {
        super(context, DB_NAME, null, dbVersion);
        UclLog.info("SqliteHelper","version:"+dbVersion);
    }

    //升级处理
    public void upgradeByVersion(SQLiteDatabase db,SQLiteDatabase writeDb){
        // db is used for reads and writeDb for writes. Every step can run twice without harm, and the
        // version is stamped only after the switch, so a run that fails part way is retried from
        // the same stored version next time.
        UclLog.info("SqliteHelper","[updateByVersion] start");

        //执行状态查询
        String sql = "select * from info";
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{});
            String version = null;
            if(cursor.getCount()!=0 && cursor.moveToFirst()){
                version = cursor.getString(cursor.getColumnIndex("version"));
            }
            cursor.close();
            UclLog.info("SqliteHelper", "[updateByVersion] version:" + version);
            // No case before V1.0.7 ends in break, so control falls through: a stored V1.0.3 runs
            // the V1.0.3, V1.0.4, V1.0.5, V1.0.6 and V1.0.7 steps in that order, and V1.0.1 runs
            // all seven. A value with no case, V1.0.8 included, goes to default, runs no step and
            // is rewritten as V1.0.8 below.
            switch (version) {
                case "V1.0.1": {
                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.1");
                    // LIKE matches the column name anywhere in the CREATE text that sqlite_master
                    // keeps for the table, which SQLite rewrites on ADD COLUMN; a match skips the
                    // ALTER, which would otherwise fail with a duplicate column name.
                    sql = "SELECT * from sqlite_master where name='task_info'  and sql like '%opRole%'";
                    cursor = db.rawQuery(sql, new String[]{});
                    if (cursor.getCount() == 0) {
                        UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                        sql = "ALTER TABLE task_info ADD COLUMN opRole VARCHAR(255)";
                        writeDb.execSQL(sql);
                    }
                    cursor.close();
                }
                case "V1.0.2": {
                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.2");
                    sql = "SELECT * from sqlite_master where name='stage_info'  and sql like '%drawType%'";
                    cursor = db.rawQuery(sql, new String[]{});
                    if (cursor.getCount() == 0) {
                        UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                        sql = "ALTER TABLE stage_info ADD COLUMN drawType VARCHAR(255)";
                        writeDb.execSQL(sql);
                    }
                    cursor.close();
                }
                case "V1.0.3": {
                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.3");
                    UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                    // business_config is made only here, not in onCreate, so
                    // DbUtils.insertBusinessConfig fails on a new database until this step has
                    // run.
                    sql = "CREATE TABLE IF NOT EXISTS  [business_config]" +
                            "([companyId] IVARCHAR(64) PRIMARY KEY," +
                            "[config] VARCHAR)";
                    writeDb.execSQL(sql);
                }
                case "V1.0.4": {
                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.4");
                    sql = "SELECT * from sqlite_master where name='stage_info'  and sql like '%stageMapping%'";
                    cursor = db.rawQuery(sql, new String[]{});
                    if (cursor.getCount() == 0) {
                        UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                        sql = "ALTER TABLE stage_info ADD COLUMN stageMapping VARCHAR(255)";
                        writeDb.execSQL(sql);
                    }
                    cursor.close();
                }
                case "V1.0.5": {

                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.5");
                    UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                    sql = "CREATE TABLE IF NOT EXISTS" +
                            " [id_info]" +
                            "(" +
                            "[unreId] IVARCHAR(64) PRIMARY KEY," +
                            "[uniqueId] VARCHAR" +
                            ")";
                    writeDb.execSQL(sql);
                }

                case "V1.0.6": {

                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.6");

                    UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                    // The column types are MySQL-style; SQLite accepts them and assigns affinity
                    // from the type name, int(11) as INTEGER and varchar(64) as TEXT, without
                    // enforcing the lengths.
                    sql = "CREATE TABLE IF NOT EXISTS `ota_sw_versions` (\n" +
                            "  `sw_version_id` int(11) NOT NULL,\n" +
                            "  `sw_version_no` varchar(64) NOT NULL,\n" +
                            "  `mcu_version_no` varchar(1024) DEFAULT NULL,\n" +
                            "  `check_value` int(11) DEFAULT NULL,\n" +
                            "  `release_notes` varchar(3072) DEFAULT NULL,\n" +
                            "  `release_time` varchar(64) DEFAULT NULL,\n" +
                            "  `force_upgrade` int(11) DEFAULT NULL,\n" +
                            "  `download_url` varchar(3072) DEFAULT NULL,\n" +
                            "  `size` varchar(64) DEFAULT NULL,\n" +
                            "  `state` int(11) DEFAULT NULL,\n" +
                            "  `release_type` int(11) DEFAULT NULL,\n" +
                            "  `where_used` varchar(64) DEFAULT NULL,\n" +
                            "  `specified_customers` varchar(1024) DEFAULT NULL,\n" +
                            "  `specified_devices` varchar(1024) DEFAULT NULL,\n" +
                            "  `specified_sw_versions` varchar(1024) DEFAULT NULL,\n" +
                            "  `distribution_channel` varchar(255) DEFAULT NULL,\n" +
                            "  `specified_mcu_versions` varchar(1024) DEFAULT NULL\n" +
                            ") ";
                    writeDb.execSQL(sql);
                }

                case "V1.0.7": {

                    UclLog.info("SqliteHelper", "[updateByVersion] update:V1.0.7");

                    UclLog.info("SqliteHelper", "[updateByVersion] TODO");
                    // stageId is the primary key, which is why DbUtils.updateFeature deletes a
                    // stage's row before inserting a new one.
                    sql = "CREATE TABLE IF NOT EXISTS [feature_info]([stageId] IVARCHAR(64) PRIMARY KEY,[sync] VARCHAR)";
                    writeDb.execSQL(sql);


                }


                // Closes the fall-through chain. A new step goes before this break, and the
                // version written below must move up with it, since that string is what the next
                // run switches on.
                break;

                default:
                    break;
            }
            UclLog.info("SqliteHelper", "[updateByVersion] updateVersion:V1.0.8");
            // No WHERE clause: every row of info is rewritten, and onCreate seeds exactly one.
            sql = "update info set version = 'V1.0.8'";
            writeDb.execSQL(sql);
        }catch (Exception ex){
            UclLog.error("SqliteHelper", "[updateByVersion] sql:" + sql);
            UclLog.error("SqliteHelper", "[updateByVersion] error:" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Runs once, when SQLiteOpenHelper finds no database file. It builds the base tables without
     * the later columns and tables. It seeds company_info with '-1' so DbUtils.updateCompanyId,
     * which has no WHERE clause, has a row to change. It sets V1.0.1 so the first upgradeByVersion
     * call runs every step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        UclLog.info("SqliteHelper","[onCreate] start");
        // No IF NOT EXISTS: onCreate only runs against a new, empty database.
        String sql="CREATE TABLE [company_info]" +
                "([company_id] IVARCHAR(64))";
        db.execSQL(sql);


        sql="CREATE TABLE " +
                "[stage_info]" +
                "([ruleId] IVARCHAR(64)," +
                "[ruleName] IVARCHAR(64)," +
                "[ruleDesc] IVARCHAR(64)," +
                "[stageId] IVARCHAR(64)" +
                ")";
        db.execSQL(sql);

        sql="CREATE TABLE" +
                " [ruler_info]" +
                "(" +
                "[ruleId] IVARCHAR(64),"+
                "[rule_key] IVARCHAR(64)," +
                "[rule_value] IVARCHAR(2048)," +
                "[rule_desc] IVARCHAR(64)" +
                ")";
        db.execSQL(sql);

        sql="CREATE TABLE" +
                " [draw_info]" +
                "(" +
                "[draw_id] IVARCHAR(64) PRIMARY KEY," +
                "[doc_file_name] IVARCHAR(64),"+
                "[doc_path] IVARCHAR(64)," +
                "[create_time] IVARCHAR(64)" +
                ")";
        db.execSQL(sql);

        // unreId is the primary key; DbUtils.insertRegion looks up the id before inserting so a
        // repeat does not hit that constraint.
        sql="CREATE TABLE" +
                " [task_info]" +
                "(" +
                "[unreId] IVARCHAR(64) PRIMARY KEY,"+
                "[pointId] IVARCHAR(64)," +
                "[projectId] IVARCHAR(64)," +
                "[buildingId] IVARCHAR(64)," +
                "[suiteId] IVARCHAR(64)," +
                "[floorId] IVARCHAR(64)," +
                "[stageId] IVARCHAR(64)," +
                "[taskCoordinate] IVARCHAR(64)," +
                "[sync] IVARCHAR(64)" +
                ")";
        db.execSQL(sql);

        sql="CREATE TABLE" +
                " [info]" +
                "(" +
                "[version] IVARCHAR(64)" +
                ")";
        db.execSQL(sql);
        //初始插入(避免判空)
        sql="INSERT INTO company_info (company_id) VALUES ('-1')";
        db.execSQL(sql);
        //初始版本
        sql="INSERT INTO info (version) VALUES ('V1.0.1')";
        db.execSQL(sql);


        UclLog.info("SqliteHelper","[onCreate] finish");

    }

    /**
     * The int versions are only logged; schema changes come from upgradeByVersion and the stored
     * version string.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UclLog.error("SqliteHelper","[onUpgrade] oldVersion:"+oldVersion+" newVersion:"+newVersion);

    }
}
