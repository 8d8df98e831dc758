package yrpg.gmscm.rc.rcd.core.orm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体主键
 * Entity主键注解
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface EntityId {

    /**
     * 实体主键获取值表达式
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
}
