/*
 * Saves any object to a file with Kryo and reads it back. Each call uses a fresh Kryo that needs
 * no class registration, and I/O, Kryo or type errors become MLException.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class KryoWrapper {

	private static Kryo newKryo() {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		return kryo;
	}

	public static void objectToFile(String path, Object object) throws MLException {
		File file = new File(path);
		// Creates missing parent folders; the absolute form gives a relative bare name a parent.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Output output = new Output(new FileOutputStream(file))) {
			newKryo().writeClassAndObject(output, object);
		} catch (IOException | KryoException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "cannot write " + path, e);
		}
	}

	public static <T> T fileToObject(String path, Class<T> type) throws MLException {
		try (Input input = new Input(new FileInputStream(path))) {
			// The class is read from the file itself; the cast throws ClassCastException when it
			// is not the requested type.
			return type.cast(newKryo().readClassAndObject(input));
		} catch (IOException | KryoException | ClassCastException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "cannot read " + path, e);
		}
	}
}
