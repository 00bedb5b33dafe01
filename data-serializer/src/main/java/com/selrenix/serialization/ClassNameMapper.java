package com.selrenix.serialization;

import java.util.HashMap;

public class ClassNameMapper {
    private final HashMap<String, Class>   nameToClass = new HashMap<String, Class>();
    private final HashMap<Class, String> classToName = new HashMap<Class, String>();

    /**
     * 添加对应的 Class 以及它的名字
     * @param clazz 要添加的 Class
     * @param name 对应的 Name，如果名字或 Class 已经注册过，就会报错.
     */
    public void register(Class clazz, String name) {
        if (nameToClass.containsKey(name)) {
            throw new UnsupportedOperationException("ClassNameWarpper contains Key" + name);
        }
        if (classToName.containsKey(clazz)) {
            throw new UnsupportedOperationException("ClassNameWarpper contains Class" + clazz.getName());
        }
        nameToClass.put(name, clazz);
        classToName.put(clazz, name);
    }

    /**
     * 把一个名字跟一个 Class 绑定
     * @param name   要绑定的名字
     * @param clazz   要绑定的 Class
     */
    public void bind(String name, Class clazz) {
        if (nameToClass.containsKey(name)) {
            throw new UnsupportedOperationException("ClassNameWarpper contains Key" + name);
        }
        nameToClass.put(name, clazz);
    }

    /**
     * 获取一个对应的名字
     * @param clazz   查询的 Class
     * @return    若已经注册了名字，就返回注册的名字，否则就直接返回 Class 的名字
     */
    public String nameOf(Class clazz) {
        return classToName.containsKey(clazz)
                ? classToName.get(clazz)
                : clazz.getName();
    }

    /**
     * 根据一个名字获取对应的 Class
     * @param name   要查询的名字
     * @return 若绑定到（或注册到）了 Class，就返回对应的 Class，
     *         否则会调用 forName(name)找 Class，若找不到 Class 会抛出 ClassNotFoundException
     */
    public Class classOf(String name) throws ClassNotFoundException {
        return nameToClass.containsKey(name)
                ? nameToClass.get(name)
                : Class.forName(name);
    }
}
