/*
 * Loads the single class named by a path, which points either at a loose .class file or into a jar
 * through a ".jar!" marker, and delegates every other class name to the parent. handlePath cuts
 * the path just after ".jar" and adds a "file:" prefix, giving the URL for URLClassLoader. The raw
 * path is kept so that each requested name can be checked against it.
 */
package com.ai.aif.log4x.agent.trans.classloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Log4xClassLoader extends URLClassLoader{

    /**
     * loadClassPath is the URL form produced by handlePath; rawClassPath is the path exactly as
     * passed in, still holding any "jar!" entry part.
     */
    private String loadClassPath;
    private String rawClassPath;
    
    public static String handlePath(String classPath){
        // For "/lib/a.jar!/com/x/A.class", jarPos finds ".jar!", the substring keeps "/lib/a.jar"
        // and the prefix gives "file:/lib/a.jar"; a path without ".jar!" only gets the prefix.
        int jarPos = classPath.indexOf(".jar!");
        String loadPath;
        if(jarPos == -1){
            loadPath = classPath;
        }else{
            loadPath = classPath.substring(0, jarPos+4);            
        }
        if(!loadPath.startsWith("file:")){
            loadPath = "file:" + loadPath;
        }
        return loadPath;
    }
    public Log4xClassLoader(String classPath, ClassLoader parent)
            throws MalformedURLException {
        super(new URL[]{new URL(handlePath(classPath))}, parent);
        rawClassPath = classPath;
        loadClassPath = handlePath(classPath);
    }

    /**
     * 装载指定的Class：
     * 如果指定的Class不在加载的范围，转成父加载器加载
     * 
     * @param name
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException{
        // Turns a binary name into a resource path, so com.x.A becomes com/x/A.class; the name
        // counts as in range when the raw path contains that string.
        String pathName = name.replace(".", "/") + ".class";
        // 同构类路径的判断确保加载范围为父加载器加载的JAR包
        // 如果JAR包中存在，则一定要加载
        if(rawClassPath != null && rawClassPath.contains(pathName)){
            // 分为两种情况：文件在JAR之外、在JAR之内 JAR之外
            if(!rawClassPath.contains(".jar!")){
                // For a loose file, the class is defined from the file's bytes directly, skipping
                // parent-first delegation.
                return findClassFile(name);
            }
            // JAR之内
            if(loadClassPath.contains(".jar")){
                // 外部传入包含JAR，就直接用URLClassLoader的功能
                return findClass(name);
            }else{
                // 外部传入JAR包内部路径就用父加载器的功能加载
                return super.loadClass(name);
            }
        }else{
            // Any name that does not match the raw path goes through normal parent-first
            // delegation.
            return super.loadClass(name);
        }
    }
    /**
     * 单个文件的加载
     * 
     * @param name
     */
    protected Class<?> findClassFile(String name) throws ClassNotFoundException {
        // No jar marker was present on this path, so loadClassPath is the whole file path; the
        // "file:" prefix added by handlePath is removed to get a filesystem path.
        String filepath = loadClassPath;
        if(loadClassPath.startsWith("file:")){
        	filepath = loadClassPath.substring(5);
        }
        File classFile = new File(filepath);
        if(!classFile.exists()){
             throw new ClassNotFoundException(classFile.getPath() + " is not exist");    
        }
       
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 1024 byte 的缓冲区
        ByteBuffer bf = ByteBuffer.allocate(1024);
        FileInputStream fis = null;
        FileChannel fc = null;
        try {
            fis = new FileInputStream(classFile);
            fc = fis.getChannel();
            // Reads 1 KB at a time until read reports end of file. flip limits the buffer to the
            // bytes just read, and clear resets it for the next read.
            while (fc.read(bf) > 0) {
                // flip 成为读过程
                bf.flip();
                // 把ByteBuffer 里面的内容抽取到ByteArrayOutputStream
                bos.write(bf.array(), 0, bf.limit());
                // clear 变为写过程
                bf.clear();
            }
        } catch (FileNotFoundException e) {
            throw new ClassNotFoundException(classFile.getPath() + " is not exist",e);
        } catch (IOException e) {
            throw new ClassNotFoundException(classFile.getPath() + " io error",e);
        } finally {
            // 关闭fc和fis
            try {
                if (fc != null) {
                    fc.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                    // A failure while closing is also turned into ClassNotFoundException, and it
                    // replaces any exception already thrown from the try block.
                    throw new ClassNotFoundException(classFile.getPath() + " io error",e);
            }
        }
        // The collected bytes are defined as the named class with this loader as its defining
        // loader, not the parent.
        return defineClass(name, bos.toByteArray(), 0, bos.toByteArray().length);
    }

}
