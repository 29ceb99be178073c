package com.zenleria.bogo828.utils;

/**
 * MusicService 实现的常量接口（当前没有用到的常量）
 */
public interface Iconst {
}
