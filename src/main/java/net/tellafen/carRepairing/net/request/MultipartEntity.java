/*
 * Builds a multipart/form-data body from string and file parts, kept in the order they were added.
 * writeTo writes, for each part, the boundary line, a disposition header and the content, then a
 * CRLF, and finishes with the closing boundary. toByteArray holds the whole body in memory.
 * getContentType and writeTo share one boundary, so the header and the body always agree.
 */
package net.tellafen.carRepairing.net.request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data 请求体
 */
public class MultipartEntity {
	/**
	 * Encoded with the platform default charset, which gives the same bytes as ASCII for CR and
	 * LF.
	 */
	private static final byte[] CRLF = "\r\n".getBytes();
	/**
	 * The boundary is fixed when the object is built, so repeated getContentType and writeTo calls
	 * on one entity use the same value.
	 */
	private final String boundary = "----carRepairing" + System.currentTimeMillis();
	/**
	 * Each part is a pair of {field name, value}, where the value is either a File or anything
	 * whose string form is sent.
	 */
	private final List<Object[]> parts = new ArrayList<Object[]>();

	public void addStringPart(String name, String value) {
		parts.add(new Object[] { name, value });
	}

	public void addFilePart(String name, File file) {
		parts.add(new Object[] { name, file });
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Object[] part : parts) {
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(part[0]).append('"');
			if (part[1] instanceof File) {
				File file = (File) part[1];
				// The file name comes from File.getName, and every file is labelled
				// application/octet-stream.
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				// The file is opened only while writing; if it is missing, the part header has
				// already been written when the exception is thrown.
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[4096];
					for (int len; (len = in.read(buffer)) != -1;) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			} else {
				// The value is appended as text, so a null value is sent as the string "null".
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(part[1]);
				out.write(head.toString().getBytes("UTF-8"));
			}
			out.write(CRLF);
		}
		// The closing delimiter adds two trailing dashes after the boundary.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return out.toByteArray();
	}
}
