package yrpg.gmscm.rc.rcd.core.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Entity名注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
public @interface EntityName {

	/**
	 * 实体名
	 * 
	 * @return
	 */
	String value() default "";
	
	/**
	 * 表名
	 * 
	 * @return
	 */
	String tableName() default "";

    /**
	 * 表前缀
	 *
	 * @return
	 */
    String prefix() default "";
}
