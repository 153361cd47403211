/*
 * Reflection helpers that find a field by name, walking from a class up through its superclasses
 * and making the match accessible before returning it.
 */
package com.melvabex.fusionads;

import java.lang.reflect.Field;

public class ReflectionUtil {

    /**
     * 获取obj的field字段的Field对象
     */
    public static Field findField(Object obj, String fieldName) throws NoSuchFieldException{
        // The search starts at the runtime class, so a field declared in a subclass shadows one of
        // the same name in a parent.
        Class clazz = obj.getClass();
        // 递归遍历当前类和父类
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        // Interfaces are not walked, so a field declared only in an interface ends up here.
        throw new NoSuchFieldException("Field "+fieldName+" not found in "
            + obj.getClass());
    }

/**
 * 获取指定类的field字段的Field对象
 */
    public static Field findFieldInClass(String className, String fieldName) throws NoSuchFieldException,ClassNotFoundException{

        // Class.forName also initializes the class; an unknown name throws ClassNotFoundException
        // before any field search.
        Class clazz = Class.forName(className);
        // 递归遍历当前类和父类
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                if (!field.isAccessible())
                    field.setAccessible(true);
                return field;

            } catch (NoSuchFieldException e) {
                // 这里不用做处理，子类中没有该字段，去父类中查找
            }
        }
        throw new NoSuchFieldException("Field "+fieldName+" not found in "+className);
    }

}
