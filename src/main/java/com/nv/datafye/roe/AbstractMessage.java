package com.nv.datafye.roe;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.neeve.rog.IRogMessage;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the messages: their fields written as JSON, reset by a serializer, and shallow copies
 * (field values are replaced, never changed in place).
 */
public abstract class AbstractMessage implements IRogMessage, Cloneable {
	private static final JsonFactory JSON = new JsonFactory();

	/** The instance fields of each class, its superclasses' first. */
	private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
		@Override
		protected List<Field> computeValue(Class<?> type) {
			List<Field> fields = new ArrayList<>(type == AbstractMessage.class ? List.of() : get(type.getSuperclass()));
			for(Field field : type.getDeclaredFields()) {
				if(!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
			return fields;
		}
	};

	/** The default value of each field type: zero for primitives, else null. */
	private static final ClassValue<Object> DEFAULTS = new ClassValue<>() {
		@Override
		protected Object computeValue(Class<?> type) {
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
	};

	/** Sets every field back to its default, as a serializer does before it writes. */
	protected final void clearFields() {
		try {
			for(Field field : FIELDS.get(getClass()))
				field.set(this, DEFAULTS.get(field.getType()));
		}
		catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(JsonGenerator json, Object value) throws Exception {
		if(value instanceof AbstractMessage) {
			json.writeStartObject();
			for(Field field : FIELDS.get(value.getClass())) {
				Object fieldValue = field.get(value);
				if(fieldValue != null) {
					json.writeFieldName(field.getName());
					write(json, fieldValue);
				}
			}
			json.writeEndObject();
		}
		else if(value instanceof Collection) {
			json.writeStartArray();
			for(Object element : (Collection<?>) value)
				write(json, element);
			json.writeEndArray();
		}
		else if(value instanceof int[])
			json.writeArray((int[]) value, 0, ((int[]) value).length);
		else if(value instanceof Number)
			json.writeNumber(value.toString());
		else
			json.writeString(value.toString());
	}

	public String toJsonString() {
		StringWriter out = new StringWriter();
		try(JsonGenerator json = JSON.createGenerator(out)) {
			write(json, this);
		}
		catch(Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	@Override
	public String toString() {
		return toJsonString();
	}

	@Override
	protected AbstractMessage clone() {
		try {
			return (AbstractMessage) super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
