package com.intel.console.server.infrastructure;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Reads the file a client uploads in a multipart/form-data request.
 */
public class FileUploadUtility {

    private FileUploadUtility() {
    }

    /**
     * The content of the first part that carries a file (its Content-Disposition names a
     * filename), or null when the request is not multipart or holds no file.
     */
    public static InputStream getInputStream(HttpServletRequest req) throws IOException {
        try {
            for (Part part : req.getParts()) {
                String disposition = part.getHeader("Content-Disposition");
                if (disposition != null && disposition.toLowerCase().contains("filename=")) {
                    return part.getInputStream();
                }
            }
        } catch (ServletException | IllegalStateException e) {
            AppLogger.debug("No file in the request: " + e.getMessage());
        }
        return null;
    }
}
