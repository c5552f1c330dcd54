/*
 * Gathers, for an exported class, its SoaServiceRegister annotation, its export interface, the
 * simple-type signatures of every public interface method, and the method names that appear more
 * than once. A repeated name marks an overload; the test shows overloaded hello methods exported
 * under an MD5 of the signature while echo keeps its name.
 */
package com.calvatro.soa.cloud.mvc.mapping;

import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * 导出类的接口信息: 接口的全部方法签名和重载的方法名
 */
public class ClassOverrideInfo {

    SoaServiceRegister soaServiceRegister;
    Class interfaceClass;
    Set<String> allMethodSignatures = new HashSet<>();
    Set<String> overrideMethod = new HashSet<>();

    public ClassOverrideInfo(Class<?> handlerType) {
        // findAnnotation also searches superclasses and interfaces, and gives null when no
        // annotation is present.
        this.soaServiceRegister = AnnotationUtils.findAnnotation(handlerType, SoaServiceRegister.class);
        this.interfaceClass = getExportInterfaceClass(handlerType);
        Set<String> names = new HashSet<>();
        for (Method method : interfaceClass.getMethods()) {
            allMethodSignatures.add(SoaReflectionUtils.buildMethodSignature(method, true));
            // add returns false for the second method with the same name, so hello(String) and
            // hello(String,int) put hello into overrideMethod.
            if (!names.add(method.getName())) {
                overrideMethod.add(method.getName());
            }
        }
    }

    /**
     * 用户类实现的第一个接口, 没有接口时为类本身
     */
    public static Class<?> getExportInterfaceClass(Class<?> handlerType) {
        Class<?> userClass = ClassUtils.getUserClass(handlerType);
        Class<?>[] interfaces = userClass.getInterfaces();
        // Only the first declared interface counts; getUserClass unwraps a CGLIB subclass first,
        // so a proxy's own interfaces are not used.
        return interfaces.length > 0 ? interfaces[0] : userClass;
    }
}
