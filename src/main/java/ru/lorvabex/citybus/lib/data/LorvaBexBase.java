/*
 * Reflection-based base for data objects whose public, non-final fields carry DatabaseField or
 * JsonField annotations. fill(Cursor) and getContentValues move those fields to and from SQLite
 * rows by column name. fill(JsonParser) reads one flat JSON object into the JSON-annotated fields,
 * converting text through each field type's static valueOf(String). Only fields returned by
 * getFields take part, which means public ones, including the inherited Id. Subclasses must
 * implement clear and may override fill(Cursor) with their own column reading.
 */
package ru.lorvabex.citybus.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.lorvabex.citybus.lib.annotations.DatabaseField;
import ru.lorvabex.citybus.lib.annotations.JsonField;

public abstract class LorvaBexBase {
	public static final String COL_ID = "_id";
	public static final String COL_STATUS = "status";	
	/**
	 * Кэш полей, помеченных аннотацией DatabaseField.
	 * Ключ - имя класса, значение - массив полей.
	 * При первом обращении поля находятся при помощи рефлексии, последующие разы
	 * берутся из кэша.
	 */
	private static final HashMap<String, Field[]> FIELDS_CACHE = new HashMap<String, Field[]>();
	
	/**
	 * Id maps to column _id and JSON key "Id". Because it is public and inherited, every
	 * subclass's reflective scan picks it up.
	 */
	@DatabaseField(name = COL_ID)
	@JsonField(name = "Id")
	public Long Id;

	public LorvaBexBase() {}
	
	public LorvaBexBase(Long id) {
		Id = id;
	}
	
	/**
	 * Converts through the Integer's decimal text, so 7 becomes 7L; a null id leaves Id null.
	 */
	public LorvaBexBase(Integer id)
	{
		if ( id != null )
			Id = Long.valueOf(id.toString());
	}
	
	/**
	 * Builds the list once per concrete class name from the public non-final fields that have
	 * DatabaseField, then caches the array so later calls for that class skip reflection.
	 */
	protected Field[] getDatabaseFields() {
		String className = this.getClass().getName();
		if ( !FIELDS_CACHE.containsKey(className) ) {
			ArrayList<Field> list = new ArrayList<Field>();
			Field[] fields = this.getClass().getFields();
			for ( Field field : fields ) {
				DatabaseField annotation = field.getAnnotation(DatabaseField.class);
				if ( (field.getModifiers() & Modifier.FINAL) == 0 ) {
					if ( annotation != null )
						list.add(field);
				}
			}
			FIELDS_CACHE.put( className, list.toArray(new Field[0]) );
			return FIELDS_CACHE.get(className);
		}
		else {
			return FIELDS_CACHE.get(className);
		}
	}

	/**
	 * Expects the parser to sit just inside a JSON object and consumes tokens up to its
	 * END_OBJECT. It first collects every scalar member as text keyed by name, then assigns
	 * fields. A non-null empty jsonCache is filled with key-to-field pairs on this call and reused
	 * by later calls; with null, fields are scanned every time. A key absent from the object sets
	 * the field to null, and a present non-String value goes through valueOf, so a Long field and
	 * the text "42" give 42L.
	 */
	public void fill(JsonParser jParser, HashMap<String, Field> jsonCache) throws Exception {
		HashMap<String, String> vals = new HashMap<String, String>();
		
		String fieldName;
		while (jParser.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jParser.getCurrentName();
			jParser.nextToken();
			// Nested arrays and objects are skipped whole, so their keys never reach vals and the
			// matching fields are then set to null as absent.
			if (jParser.getCurrentToken() == JsonToken.START_ARRAY || jParser.getCurrentToken() == JsonToken.START_OBJECT) {
				jParser.skipChildren();
			}
			else if ( jParser.getCurrentToken() == JsonToken.VALUE_NULL ) {
				vals.put(fieldName, null);
			}
			else {
				vals.put(fieldName, jParser.getText());
			}
		}
		
		if ( jsonCache != null && jsonCache.size() == 0 ) {
			for ( Field field : this.getClass().getFields() ) {
				JsonField annotation = field.getAnnotation(JsonField.class);
				if ( (field.getModifiers() & Modifier.FINAL) == 0 ) {					
					if ( annotation != null ) {
						fieldName = null;
						if ( TextUtils.isEmpty(annotation.name()) )
							fieldName = field.getName();
						else
							fieldName = annotation.name();
						jsonCache.put(fieldName, field);
					}
				}
			}
		}
		
		if ( jsonCache == null ) {
			Field[] fields = this.getClass().getFields();
			for ( Field field : fields ) {
				JsonField annotation = field.getAnnotation(JsonField.class);
				if ( (field.getModifiers() & Modifier.FINAL) == 0 ) {					
					if ( annotation != null ) {
						fieldName = null;
						if ( TextUtils.isEmpty(annotation.name()) )
							fieldName = field.getName();
						else
							fieldName = annotation.name();
						
						Class<?> ft = field.getType();
						if ( !vals.containsKey(fieldName) )
							field.set(this, null);
						else {
							// A JSON null is stored as a null value here and assigned directly, so
							// it is never passed to valueOf.
							if (ft.equals(String.class) || vals.get(fieldName) == null)
								field.set(this, vals.get(fieldName));
							else
								field.set(this, field.getType().getMethod("valueOf", String.class).invoke(null, vals.get(fieldName)));
						}
					}
				}
			}
		}
		else {
			for ( Map.Entry<String, Field> item : jsonCache.entrySet() ) {
				fieldName = item.getKey();
				Field field = item.getValue();
				Class<?> ft = field.getType();
				if ( !vals.containsKey(fieldName) )
					field.set(this, null);
				else {
					if (ft.equals(String.class) || vals.get(fieldName) == null)
						field.set(this, vals.get(fieldName));
					else
						field.set(this, field.getType().getMethod("valueOf", String.class).invoke(null, vals.get(fieldName)));
				}
			}
		}
	}
	
	/**
	 * Looks up each annotated field's column by name, so the cursor may hold any subset of columns
	 * in any order, and a missing column leaves its field untouched. Boolean fields read 1 as true
	 * and any other integer as false. Fields of types other than Long, String, Boolean, Integer
	 * and Double keep their values.
	 */
	public void fill(Cursor c) throws Exception {
		Field[] fields = this.getClass().getFields();
		for ( Field field : fields ) {
			DatabaseField annotation = field.getAnnotation(DatabaseField.class);

			if ( (field.getModifiers() & Modifier.FINAL) == 0 && annotation != null ) {
				String name = null;
				if ( TextUtils.isEmpty(annotation.name()) )
					name = field.getName();
				else
					name = annotation.name();

				int idx = c.getColumnIndex(name);
				if ( idx >= 0 ) {
					Class<?> ft = field.getType();
					if ( ft.equals(Long.class) )
						field.set(this, c.getLong(idx));
					else if ( ft.equals(String.class) )
						field.set(this, c.getString(idx));
					else if ( ft.equals(Boolean.class) )
						field.set(this, c.getInt(idx) == 1);
					else if ( ft.equals(Integer.class) )
						field.set(this, c.getInt(idx));
					else if ( ft.equals(Double.class) )
						field.set(this, c.getDouble(idx));
				}
			}
		}
	}
	
	/**
	 * Every value is stored as its toString text, Boolean as 1/0 (as fill(Cursor) reads it). Null
	 * stays null.
	 */
	public ContentValues getContentValues() throws Exception {
		ContentValues cv = new ContentValues();
		Field[] fields = this.getClass().getFields();
		for ( Field field : fields ) {
			DatabaseField annotation = field.getAnnotation(DatabaseField.class);
			if ( (field.getModifiers() & Modifier.FINAL) == 0 && annotation != null ) {
				String name = null;
				if ( TextUtils.isEmpty(annotation.name()) )
					name = field.getName();
				else
					name = annotation.name();
				
				Object obj = field.get(this);
				String str = null;
				if ( obj instanceof Boolean )
					str = (Boolean) obj ? "1" : "0";
				else if ( obj != null )
					str = obj.toString();
				cv.put(name, str);
			}
		}
		return cv;
	}

	public abstract void clear();
}
