/*
 * Reads and writes the app's local SQLite records through static methods that share the writeDb
 * and readDb handles. Every method returns early when helper is null, with false or null where it
 * has a result; the guard tests only helper, so writeDb and readDb must be set along with it. SQL
 * runs inside a try that catches Exception and logs the statement held in sql, so failures show
 * only as a false or null return, or not at all for void methods. Replacements delete and then
 * insert with no transaction.
 */
package app.database;

import app.logging.UclLog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.lorratro.lib.api.common.OTAInfo;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.cloud.download.DrawerInfo;
import com.lorratro.lib.config.BusinessConfig;

public class DbUtils {
    public static Object lock = new Object();
    //数据库连接
    public static SqliteHelper helper;
    //写库
    public static SQLiteDatabase writeDb;
    //读库
    public static SQLiteDatabase readDb;

    /**
     * Replaces the whole ota_sw_versions table with the one record in info: all rows are deleted,
     * then one is inserted, so after success the table holds exactly that row. If the insert
     * throws, the delete has already taken effect and the table is left empty.
     */
    public static void updateOtaInfo(OTAInfo info)
    {
        UclLog.info("tools.db.DBUtils", "[updateOTAInfo] info:" + JSON.toJSONString(info));

        if (helper == null)
            return;

        // sql is reassigned before each statement, so the catch logs the one that failed.
        String sql = null;
        try {
            sql = "delete from ota_sw_versions ";
            writeDb.execSQL(sql);

            // Seventeen columns match seventeen placeholders, bound by position from the array
            // below, so a new column needs its value at the same index.
            sql = "insert into ota_sw_versions(sw_version_id,\n" +
                    "                    sw_version_no,\n" +
                    "                    mcu_version_no,\n" +
                    "                    check_value,\n" +
                    "                    release_notes,\n" +
                    "                    release_time,\n" +
                    "                    force_upgrade,\n" +
                    "                    download_url,\n" +
                    "                    size,\n" +
                    "                    state,\n" +
                    "                    release_type,\n" +
                    "                    where_used,\n" +
                    "                    specified_customers,\n" +
                    "                    specified_devices,\n" +
                    "                    specified_sw_versions,\n" +
                    "                    distribution_channel,\n" +
                    "                    specified_mcu_versions) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            writeDb.execSQL(sql, new Object[]{info.sw_version_id, info.sw_version_no, info.mcu_version_no,
                    info.check_value, info.release_notes, info.release_time, info.force_upgrade,
                    info.download_url, info.size,
                    info.state, info.release_type, info.where_used,
                    info.specified_customers, info.specified_devices,
                    info.specified_sw_versions, info.distribution_channel,
                    info.specified_mcu_versions});

        } catch (Exception error) {
            UclLog.error("tools.db.DBUtils", "[updateOTAInfo] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[updateOTAInfo] error:" + error.getMessage());
            error.printStackTrace();
        }
    }

    /**
     * Adds one draw_info row. draw_id is the primary key, so an id already stored makes execSQL
     * throw; that is only logged and the old row stays, while updateDrawInfo changes an existing
     * one.
     */
    public static void insertDrawInfo(DrawerInfo info){
        UclLog.info("tools.db.DBUtils", "[getDrawInfo] draw_id:" + info.draw_id);

        if(helper==null)
            return;

        String sql=null;
        try{
            sql="insert into draw_info(draw_id," +
                    "doc_file_name," +
                    "doc_path," +
                    "create_time)  values (?,?,?,?)";
            // String.valueOf turns a null field into the text "null", which is stored as that
            // text, not as SQL NULL.
            writeDb.execSQL(sql, new Object[]{
                    String.valueOf(info.draw_id),
                    String.valueOf(info.doc_file_name),
                    String.valueOf(info.doc_path),
                    String.valueOf(info.create_time)});
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[insertStage] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[insertStage] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Removes the stage's stage_info rows only; its task_info rows stay, unlike cleanByStageId
     * with isALL true.
     */
    public static void deleteStage(String stageId){
        UclLog.info("tools.db.DBUtils", "[deleteCompanyStageByStage] stageId:" + stageId);

        if(helper==null)
            return;

        String sql=null;
        try{
            sql="delete from stage_info where stageId=?";
            writeDb.execSQL(sql, new Object[]{String.valueOf(stageId)});


        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[deleteCompanyStageByStage] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[deleteCompanyStageByStage] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Keeps one row per company, with the config serialized by fastjson. The old row is deleted
     * first because companyId is the primary key. business_config is made by the V1.0.3 upgrade
     * step, not by onCreate. If the insert fails after the delete, the company is left with no
     * config.
     */
    public static void insertBusinessConfig(String companyId,BusinessConfig config){
        UclLog.info("tools.db.DBUtils", "[insertBusinessConfig] companyId:" + companyId);

        if(helper==null)
            return;

        String sql=null;
        try{

            sql="delete from business_config where companyId =?";
            writeDb.execSQL(sql, new Object[]{String.valueOf(companyId)});

            sql="insert into business_config(companyId,config) values (?,?)";
            writeDb.execSQL(sql, new Object[]{String.valueOf(companyId), JSON.toJSONString(config)});

        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[insertBusinessConfig] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[insertBusinessConfig] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Empties task_info, draw_info, ruler_info and stage_info. isALL is fixed at true, so the
     * second group always runs; company_info, info and the upgrade-made tables keep their rows.
     * Returns false on a null helper or when a delete throws, with the deletes before it already
     * applied.
     */
    public static boolean cleanAll(){
        boolean isALL=true;
        UclLog.info("tools.db.DBUtils", "[cleanAll] isALL:" + isALL);

        if(helper==null)
            return false;

        String sql="delete from task_info";
        try{
            writeDb.execSQL(sql);


            if(isALL){
                sql="delete from draw_info";
                writeDb.execSQL(sql);

                sql="delete from ruler_info";
                writeDb.execSQL(sql);

                sql="delete from stage_info";
                writeDb.execSQL(sql);

            }

            return true;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[cleanAll] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[cleanAll] error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return false;

    }

    /**
     * Adds a task_info row for region, marked sync 'N', only when no row has its unreId, so a
     * repeat call does nothing instead of raising a primary-key error. Returns true whether it
     * inserted or found the row, and false on a null helper or error; the lookup uses readDb and
     * the insert writeDb.
     */
    public static boolean insertRegion(UnreMeasurementRegion region){
        UclLog.info("tools.db.DBUtils", "[insertRegion] region:" + region.unreId);

        if(helper==null)
            return false;

        String sql="select * from task_info where unreId=?";
        Cursor cursor = null;
        try {
            //执行状态查询
            cursor = readDb.rawQuery(sql, new String[]{String.valueOf(region.unreId)});
            UclLog.info("tools.db.DBUtils", "[insertRegion] count:" + cursor.getCount());
            //无数据插入
            if(cursor.getCount()==0) {

                // opRole is not in the task_info table that onCreate makes; the V1.0.1 upgrade
                // step adds it, and this insert fails until that step has run.
                sql="insert into task_info(unreId ,pointId,projectId,buildingId,suiteId,floorId,stageId,opRole,sync)  values (?,?,?,?,?,?,?,?,'N')";
                writeDb.execSQL(sql, new Object[]{
                        String.valueOf(region.unreId),
                        String.valueOf(region.pointId),
                        String.valueOf(region.projectId),
                        String.valueOf(region.buildingId),
                        String.valueOf(region.suiteId),
                        String.valueOf(region.floorId),
                        String.valueOf(region.stageId),
                        String.valueOf(region.opRole)});
            }
            cursor.close();
            return true;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[insertRegion] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[insertRegion] error:" + ex.getMessage());
            ex.printStackTrace();
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Deletes the stage's task_info rows and, when isALL is true, its stage_info rows too; for
     * example, isALL false keeps the stage_info entry. Returns true even if nothing matched.
     */
    public static boolean cleanByStageId(String stageId,boolean isALL){
        UclLog.info("tools.db.DBUtils", "[cleanByStageId] stageId:" + stageId);

        if(helper==null)
            return false;

        String sql=null;
        try{

            sql="delete from task_info where stageId = ?";
            writeDb.execSQL(sql, new Object[]{String.valueOf(stageId)});

            if(isALL){
                sql="delete from stage_info where stageId = ?";
                writeDb.execSQL(sql, new Object[]{String.valueOf(stageId)});

            }

            return true;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[cleanByStageId] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[cleanByStageId] error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns company_id from the first company_info row. onCreate seeds that row with '-1', so a
     * fresh database yields "-1"; null means a null helper, an empty table or a failed query.
     */
    public static String getCompanyId(){
        UclLog.info("tools.db.DBUtils", "[getCompanyID] start");

        if(helper==null)
            return null;

        String sql="select * from company_info";
        String companyId=null;
        try {
            //执行状态查询
            Cursor cursor = readDb.rawQuery(sql, new String[]{});
            //查询到数据
            if(cursor.getCount()!=0 && cursor.moveToFirst()){
                companyId=cursor.getString(cursor.getColumnIndex("company_id"));
            }
            cursor.close();
            UclLog.info("tools.db.DBUtils", "[getCompanyID] company_id:" + companyId);
            return companyId;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[getCompanyID] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[getCompanyID] error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the three columns of the row with this draw_id; if none matches, nothing changes
     * and no error is logged.
     */
    public static void updateDrawInfo(DrawerInfo info){
        UclLog.info("tools.db.DBUtils", "[updateDrawInfo] draw_id:" + info.draw_id);

        if(helper==null)
            return ;

        String sql=null;
        try{
            sql="update draw_info set doc_file_name = ?,"+
                    "doc_path = ?,"+
                    "create_time = ?"+
                    " where draw_id=?";
            writeDb.execSQL(sql, new Object[]{
                    String.valueOf(info.doc_file_name),
                    String.valueOf(info.doc_path),
                    String.valueOf(info.create_time),
                    String.valueOf(info.draw_id)});
        }catch (Exception ex) {
            UclLog.error("tools.db.DBUtils", "[updateDrawInfo] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[updateDrawInfo] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Removing the stage's feature_info row makes needUploadFeature return false for that stage.
     */
    public static void deleteFeature(String stageId){
        UclLog.info("tools.db.DBUtils", "[deleteFeature] stageId:" + stageId);

        if(helper==null)
            return ;

        String sql=null;
        try{
            sql="delete from feature_info where stageId =?";
            writeDb.execSQL(sql, new Object[]{String.valueOf(stageId)});
        }catch (Exception ex) {
            UclLog.error("tools.db.DBUtils", "[deleteFeature] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[deleteFeature] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns true after any successful delete, including one that matched no row.
     */
    public static boolean deleteRegionsByUnreId(String unreId){
        UclLog.info("tools.db.DBUtils", "[deleteRegionsByUnreId] unreId:" + unreId);

        if(helper==null)
            return false;

        String sql="delete from task_info where unreId =?";
        try{
            writeDb.execSQL(sql, new Object[]{String.valueOf(unreId)});
            return true;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[deleteRegionsByUnreId] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[deleteRegionsByUnreId] error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null both for a missing row and for a failed query, so callers cannot tell these
     * apart; only the first matching row is read.
     */
    public static DrawerInfo getDrawInfo(String draw_id){
        UclLog.info("tools.db.DBUtils", "[getDrawInfo] draw_id:" + draw_id);

        if(helper==null)
            return null;

        String sql="select * from draw_info where draw_id=?";

        try{
            //执行状态查询
            Cursor cursor=readDb.rawQuery(sql,new String[]{String.valueOf(draw_id)});
            DrawerInfo info = null;
            //查询到数据
            if(cursor.getCount()!=0 && cursor.moveToFirst()){
                info=new DrawerInfo();
                info.draw_id=cursor.getString(cursor.getColumnIndex("draw_id"));
                info.doc_file_name=cursor.getString(cursor.getColumnIndex("doc_file_name"));
                info.doc_path=cursor.getString(cursor.getColumnIndex("doc_path"));
                info.create_time=cursor.getString(cursor.getColumnIndex("create_time"));
            }
            cursor.close();
            return info;
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[getDrawInfo] sql:" + sql);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * True when feature_info holds any row for stageId: updateFeature writes that row and
     * deleteFeature removes it. A null helper or a failed query also reads as false.
     */
    public static boolean needUploadFeature(String stageId){

        UclLog.info("tools.db.DBUtils", "[needUploadFeature] stageId:" + stageId);
        if(helper==null)
            return false;

        String sql="select * from feature_info where stageId=?";
        try {
            //执行状态查询
            Cursor cursor = readDb.rawQuery(sql, new String[]{String.valueOf(stageId)});
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }catch (Exception ex){
            UclLog.error("tools.db.DBUtils", "[needUploadFeature] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[needUploadFeature] error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * With no WHERE clause this rewrites company_id in every company_info row. It depends on the
     * row onCreate seeds; on an empty table nothing is stored.
     */
    public static void updateCompanyId(String company_id){
        UclLog.info("tools.db.DBUtils", "[updateCompanyID] company_id:" + company_id);

        if(helper==null)
            return ;

        String sql=null;
        try{
            sql="update company_info set company_id = ?";
            writeDb.execSQL(sql, new Object[]{String.valueOf(company_id)});
        }catch (Exception ex) {
            UclLog.error("tools.db.DBUtils", "[updateCompanyID] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[updateCompanyID] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Leaves exactly one feature_info row for the stage, with sync 'N'. The delete runs first
     * because stageId is the primary key. deleteFeature logs its own errors without throwing, so
     * if it fails the insert still runs and fails on the duplicate key if the old row is still
     * there.
     */
    public static void updateFeature(String stageId){
        UclLog.info("tools.db.DBUtils", "[updateFeature] stageId:" + stageId);

        if(helper==null)
            return ;

        deleteFeature(stageId);

        String sql=null;
        try{
            sql="insert into feature_info(stageId,sync) values (?,'N')";
            writeDb.execSQL(sql, new Object[]{String.valueOf(stageId)});
        }catch (Exception ex) {
            UclLog.error("tools.db.DBUtils", "[updateFeature] sql:" + sql);
            UclLog.error("tools.db.DBUtils", "[updateFeature] error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }


}
