/*
 * Limits Java deserialization of stored objects by checking each class name in the stream before
 * that class is loaded.
 */
package im.crisp.client.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import serialization.DeserializationException;

/**
 * Reads stored model objects, refusing any class outside the project's models and the Java
 * classes that they hold.
 */
public final class ModelObjectInputStream extends ObjectInputStream {
  public ModelObjectInputStream(InputStream in) throws IOException {
    super(in);
  }

  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    String name = desc.getName();
    // This runs once per class descriptor, so the first class under any other name anywhere in the
    // object graph throws DeserializationException and stops the whole read.
    if (!name.startsWith("im.crisp.client.") && !name.startsWith("java.")) {
      throw new DeserializationException("Not a model class: " + name);
    }
    return super.resolveClass(desc);
  }
}
