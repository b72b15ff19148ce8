// Stand-in for the multipart request class the app imports as com.android.volley.SimpleMultiPartRequest, which the
// served Volley (mcxiaoke 1.0.19) lacks: a Request<String> that sends its parts as a multipart/form-data body.
package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects text and file parts in the order they are added, writes them as multipart/form-data
 * sections separated by a boundary built from the creation time when Volley asks for the body, and
 * passes the decoded string reply to the listener.
 */
public class SimpleMultiPartRequest extends Request<String> {

	private final String boundary = "----MEBoundary" + System.currentTimeMillis();
	private final Response.Listener<String> listener;
	// Every part in the order it was added: {name, contentType, value} or {name, null, file path}.
	private final List<String[]> parts = new ArrayList<String[]>();

	public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	public void addMultipartParam(String name, String contentType, String value) {
		parts.add(new String[] { name, contentType, value });
	}

	public void addFile(String name, String path) {
		parts.add(new String[] { name, null, path });
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String[] part : parts) {
				StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(part[0]).append("\"");
				byte[] content;
				if (part[1] == null) {
					File file = new File(part[2]);
					head.append("; filename=\"").append(file.getName()).append("\"\r\n")
							.append("Content-Type: application/octet-stream\r\n\r\n");
					content = Files.readAllBytes(file.toPath());
				} else {
					head.append("\r\nContent-Type: ").append(part[1]).append("; charset=UTF-8\r\n\r\n");
					content = (part[2] == null ? "" : part[2]).getBytes("UTF-8");
				}
				out.write(head.toString().getBytes("UTF-8"));
				out.write(content);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
