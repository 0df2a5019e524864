/*
 * Immutable generic pair of two values, compared and hashed by both values together, with null
 * allowed in either slot.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.Objects;

// 分块下载信息的键值对存储
class DownloadPair<F, S> {
    @com.google.gson.annotations.SerializedName(value = "a", alternate = "first")
    public final F first;
    @com.google.gson.annotations.SerializedName(value = "b", alternate = "second")
    public final S second;

    public DownloadPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    // 创建键值对，自动推断泛型，简化代码书写
    public static <A, B> DownloadPair<A, B> create(A a, B b) {
        return new DownloadPair<A, B>(a, b);
    }

    // 比较两个对象是否相等
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadPair)) {
            return false;
        }
        DownloadPair p = (DownloadPair) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    // 计算hashcode
    @Override
    public int hashCode() {
        // A null slot counts as 0. XOR makes a pair and its swap hash alike, such as (1L, 2L) and
        // (2L, 1L), but equals still tells them apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    // 转为字符串，便于查看
    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
