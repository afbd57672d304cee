package ru.lorvabex.citybus.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Аннотация для обозначения полей, отображеленных в JSON.
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface JsonField {
	// JSON key. When empty, LorvaBexBase.fill uses the Java field name instead.
	String name();
}
