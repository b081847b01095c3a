package com.mivaro.rsf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串的 GZIP 压缩与解压
 */
public class CompressUtils {

    /**
     * 压缩为 GZIP 字节（UTF-8）
     */
    public static byte[] serialize(String s) throws IOException {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        gos.write(s.getBytes(StandardCharsets.UTF_8));
        gos.close();
        return bos.toByteArray();
    }

    /**
     * 解压；没有 GZIP 头的数据（如本地缓存文件）按 UTF-8 文本读取
     */
    public static String deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return new String(data, StandardCharsets.UTF_8);
        }
        try {
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
            return new String(FileCopyUtils.copyToByteArray(gis), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Invalid gzip data.", ex);
        }
    }
}
