package yrpg.gmscm.rc.rcd.core.orm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体类的属性
 * Entity属性注解
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface EntityField {

    /**
     * 实体属性获取值表达式
     *
     * @return
     */
    String value() default "";

    /**
     * 表字段名
     *
     * @return
     */
    String tableFieldName() default "";

    /**
     * 是否存在
     *
     * @return
     */
    boolean exist() default true;

    /**
     * 别名
     *
     * @return
     */
    String alias() default "";
}
