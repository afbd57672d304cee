package ru.lorvabex.citybus.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Аннотация для обозначения полей, отображеленных в БД.
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DatabaseField {
    // Column name. When empty, LorvaBexBase falls back to the Java field name.
    String name();
}
