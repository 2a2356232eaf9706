package com.solretro.daolibrary.config;

/**
 * 数据库配置
 */
public class DBConfig {
    /**
     * 数据库文件名
     */
    public static final String DB_NAME = "collect_money.db";
}
