package com.solretro.blelibrary.bean;

/**
 * 设备支持的单位(由模块版本信息给出;本项目的设备不上报)
 */
public class SupportUnitBean {
}
