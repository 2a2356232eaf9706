/*
 * Builds a greenDAO schema for four tables and generates entity and DAO source code from it when
 * run as a program. main creates the schema, puts DAOs in a dao package separate from the entity
 * package, calls each init method to register one entity with its columns, then writes every
 * generated file under OUT_DIR. The init calls must come before generateAll, because only entities
 * already added to the schema are generated.
 */
package rundao;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

/**
 * 需要生成的表的定义
 */
public class MyDao {

    /**
     * Schema version handed to greenDAO; raise it whenever a table definition below changes.
     */
    private static final int VERSION = 4;
    private static final String PACKAGE = "com.solretro.daolibrary.bean";
    /**
     * Relative path, resolved against the working directory the generator is launched from.
     */
    private static final String OUT_DIR = "daolibrary/src/main/java";

    public static void main(String[] args) throws Exception {
        //1.创建表对象，参数1：数据库的版本号（有改动自增即可），参数2：生成的实体类的包名
        Schema schema = new Schema(VERSION, PACKAGE);
        schema.setDefaultJavaPackageDao("com.solretro.daolibrary.dao");


        //2.创建表
        //WifiInfo表,wifi缓存表
        initWifiInfo(schema);
        initHistoryRecord(schema);
        initHistoryRecordCountMonth(schema);
        initHistoryRecordCountYear(schema);


        //3.生成相关文件到指定目录
        new DaoGenerator().generateAll(schema, OUT_DIR);


    }

    /**
     * 创建Wifi缓存表
     * WifiTable表
     *
     * @param schema 数据库对象
     */
    private static void initWifiInfo(Schema schema) {
        // 1. 起表的名字
        Entity wifiInfo = schema.addEntity("WifiTable");
        // 2. 映射字段

        wifiInfo.addStringProperty("ssid").primaryKey();//设为主键
        // Because ssid is the primary key, each network name can hold at most one row.
        wifiInfo.addStringProperty("password");
        wifiInfo.addStringProperty("bssid");
        wifiInfo.addIntProperty("auth");


    }

    private static void initHistoryRecord(Schema schema) {
        // 1. 起表的名字
        Entity historyRecord = schema.addEntity("RecordTable");
        // 2. 映射字段

        historyRecord.addLongProperty("localTime").primaryKey();//设为主键
        // localTime is the key, so two records with the same localTime value share one row.
        historyRecord.addLongProperty("createTime");
        historyRecord.addLongProperty("maxId");
        historyRecord.addLongProperty("createUserId");

        historyRecord.addLongProperty("deviceId");
        historyRecord.addIntProperty("typeNo");
        historyRecord.addIntProperty("sourceType");


        historyRecord.addLongProperty("amountNum");

    }

    private static void initHistoryRecordCountMonth(Schema schema) {
        // 1. 起表的名字
        Entity historyRecordCountMonth = schema.addEntity("CountMonthRecordTable");
        // 2. 映射字段

        historyRecordCountMonth.addStringProperty("reportTime").primaryKey();
        // Each reportTime string keys one summary row.
        historyRecordCountMonth.addLongProperty("amountNum");
        historyRecordCountMonth.addLongProperty("countNum");
        historyRecordCountMonth.addIntProperty("sourceType");
        historyRecordCountMonth.addLongProperty("createUserId");


    }

    private static void initHistoryRecordCountYear(Schema schema) {
        // 1. 起表的名字
        Entity historyRecordCountMonth = schema.addEntity("CountYearRecordTable");
        // 2. 映射字段

        historyRecordCountMonth.addStringProperty("reportTime").primaryKey();
        // Same columns as the monthly table, so both summaries use the same field names.
        historyRecordCountMonth.addLongProperty("amountNum");
        historyRecordCountMonth.addLongProperty("countNum");
        historyRecordCountMonth.addIntProperty("sourceType");
        historyRecordCountMonth.addLongProperty("createUserId");


    }

}
