/*
 * Hands out a distributed lock only when MRP runs through MQ. Otherwise every caller gets one
 * shared lock that never blocks, so the same locking code runs unchanged.
 */
package kd.mmc.mrp.utils;

import kd.bos.dlock.DLock;

/**
 * 锁管理类
 */
public final class MRPLockManager {
    /**
     * MQ 运行时创建分布式锁，否则返回不加锁的空实现
     */
    public static DLock create(String key, String desc) {
        return MRPUtil.isByMQ() ? DLock.create(key, desc) : singleThreadFakeDLock;
    }

    /**
     * Every tryLock returns true, and lock, unlock and close do nothing. With no state, sharing
     * one instance is harmless.
     */
    private static DLock singleThreadFakeDLock = new DLock() {
        @Override
        public boolean tryLock(long i) {
            return true;
        }
        @Override
        public boolean tryLock() {
            return true;
        }
        @Override
        public DLock fastMode() {
            return this;
        }
        @Override
        public DLock stableMode() {
            return this;
        }
        @Override
        public void lock() { }
        @Override
        public void unlock() { }
        @Override
        public void close() { }
    };
}
