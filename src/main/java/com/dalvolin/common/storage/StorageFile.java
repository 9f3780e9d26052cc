package com.dalvolin.common.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 表示某个存储器上的一个文件
 *
 */
public interface StorageFile {

    /**
     * 判断文件是否存在
     *
     * @return 存在时返回 true
     */
    boolean exists();

    /**
     * 打开文件以供输入
     *
     * @return 输入流
     * @throws FileNotFoundException 文件不存在或无法打开
     */
    InputStream openInput() throws FileNotFoundException;

    /**
     * 打开文件以供输出
     *
     * @return 输出流
     * @throws FileNotFoundException 文件无法打开
     */
    OutputStream openOutput() throws FileNotFoundException;

    /**
     * 删除文件
     *
     * @return 删除成功返回 true
     */
    boolean delete();

    /**
     * 获取文件内容的byte[]形式
     *
     * @return 文件内容，未能读取完整时返回 null
     */
    byte[] readAll() throws IOException;

    /**
     * 读取文件内容
     *
     * @param maxLength 最大读取长度。&lt;=0表示无限制
     * @return 返回读取到的内容。如果文件长度超过 maxLength，或未能读取完整，返回null
     */
    byte[] readBytes(int maxLength) throws IOException;

    /**
     * 返回文件的完整路径
     *
     * @return 文件路径
     */
    String getPath();

    /**
     * 返回本目录下指定名称的文件，必要时先创建本目录
     */
    StorageFile child(String name);

}
