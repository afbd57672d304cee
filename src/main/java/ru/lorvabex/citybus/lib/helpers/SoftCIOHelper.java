/*
 * Copies a file byte for byte through a 4096-byte buffer, closing both streams in finally blocks
 * even when reading or writing fails.
 */
package ru.lorvabex.citybus.lib.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Операции с файлами
 */
public class SoftCIOHelper {
    /**
     * Скопировать файл; существующий файл назначения перезаписывается.
     */
    public static void copy(File source, File destination) throws IOException {
        InputStream input = new FileInputStream(source);
        try {
            // The output is opened inside the outer try, so the input is still closed if the
            // destination can't be created; a copy that fails midway leaves a partly written
            // destination.
            OutputStream output = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
