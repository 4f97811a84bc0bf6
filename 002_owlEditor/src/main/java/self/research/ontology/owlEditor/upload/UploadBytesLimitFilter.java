/*
 * Enforces per-endpoint body size caps and a concurrency gate on POST, PUT and PATCH requests
 * whose context-relative path matches a configured rule. A declared Content-Length over the rule's
 * limit is refused with 413 before any body is read. Otherwise the request must obtain an
 * admission lease, or it gets 429 with Retry-After. The request is then passed on wrapped in
 * LimitedRequest, so body reads and multipart parts are counted against the same limit. Any
 * UploadLimitExceededException in the resulting cause chain becomes a 413, and the lease is
 * released on every path.
 */
package self.research.ontology.owlEditor.upload;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class UploadBytesLimitFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(UploadBytesLimitFilter.class);

    private final AntPathMatcher matcher = new AntPathMatcher();
    /**
     * Read once at construction from UploadSettings, in its pattern order.
     */
    private final List<UploadSettings.Rule> rules;
    private final UploadAdmission admission;

    public UploadBytesLimitFilter(UploadSettings settings, UploadAdmission admission) {
        this.rules = settings.rules();
        this.admission = admission;
    }

    /**
     * The rule for a path, or null when no endpoint class applies.
     */
    UploadSettings.Rule match(String path) {
        for (UploadSettings.Rule rule : rules) {
            for (String pattern : rule.patterns()) {
                if (matcher.match(pattern, path)) return rule;
            }
        }
        return null;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String method = request.getMethod();
        // Other methods and unmatched paths skip the filter, so doFilterInternal only runs when
        // match finds a rule.
        if (!"POST".equals(method) && !"PUT".equals(method) && !"PATCH".equals(method)) return true;
        return match(pathOf(request)) == null;
    }

    private static String pathOf(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String ctx = request.getContextPath();
        // Patterns are written without the context path. For example, context "/app" and URI
        // "/app/api/ontology/upload/x" give "/api/ontology/upload/x".
        if (ctx != null && !ctx.isEmpty() && uri.startsWith(ctx)) uri = uri.substring(ctx.length());
        return uri;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        // Never null here, because shouldNotFilter already skipped requests with no matching rule.
        UploadSettings.Rule rule = match(pathOf(request));
        long limit = rule.limitBytes();

        // Fast path: a known content length over the limit is rejected without reading a byte.
        long declared = request.getContentLengthLong();
        // getContentLengthLong is -1 when the length is unknown, so chunked bodies pass this check
        // and rely on the wrapper instead. For example, the 8 MiB rule-import limit is 8388608, so
        // a declared 10000000 is refused here.
        if (declared > limit) {
            log.warn("[Upload] Rejected {} {}: Content-Length {} exceeds {} limit of {} bytes",
                    request.getMethod(), request.getRequestURI(), declared, rule.name(), limit);
            tooLarge(response, limit);
            return;
        }

        UploadAdmission.Lease lease;
        try {
            // Admission comes after the size check, so oversized requests never hold a permit.
            lease = admission.tryAdmit();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared, then answers as busy.
            Thread.currentThread().interrupt();
            busy(response);
            return;
        }
        if (lease == null) {
            log.warn("[Upload] Rejected {} {}: too many uploads in progress",
                    request.getMethod(), request.getRequestURI());
            busy(response);
            return;
        }

        try {
            chain.doFilter(new LimitedRequest(request, limit), response);
        } catch (Exception e) {
            // The limit exception may arrive wrapped by the container or the framework, so the
            // cause chain is searched. Any other failure is rethrown unchanged.
            UploadLimitExceededException exceeded = UploadExceptionAdvice.find(e);
            if (exceeded == null) throw e;
            log.warn("[Upload] Aborted {} {}: body exceeded {} limit of {} bytes",
                    request.getMethod(), request.getRequestURI(), rule.name(), limit);
            // Once bytes have been sent, the status can no longer change. Before that, reset drops
            // any partial headers and body so the 413 JSON replaces them.
            if (!response.isCommitted()) {
                response.reset();
                tooLarge(response, limit);
            }
        } finally {
            // Runs after success, after a 413 and after a rethrow, so the permit always returns.
            lease.close();
        }
    }

    private static void tooLarge(HttpServletResponse response, long limit) throws IOException {
        // Integer division in MiB, so the 32 MiB chunk limit reads "32 MB".
        String msg = "The upload is larger than the allowed " + (limit / (1024 * 1024)) + " MB";
        write(response, 413,
                "{\"success\":false,\"error\":\"" + msg + "\",\"limitBytes\":" + limit + "}");
    }

    private void busy(HttpServletResponse response) throws IOException {
        int retry = admission.retryAfterSeconds();
        // The header and the JSON body carry the same retry value from the admission gate.
        response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(retry));
        write(response, 429,
                "{\"success\":false,\"busy\":true,\"reason\":\"too_many_uploads\","
                        + "\"retryAfterSeconds\":" + retry + ","
                        + "\"message\":\"The server is busy with other uploads. Please try again in a few seconds.\"}");
    }

    private static void write(HttpServletResponse response, int status, String json) throws IOException {
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Flushing commits the response, so the status and body are final once this returns.
        response.flushBuffer();
    }

    // --- request wrapper enforcing the limit -----------------------------------------------------

    static final class LimitedRequest extends HttpServletRequestWrapper {

        private final long limit;
        /**
         * Both streams are created on the first getInputStream call and reused afterwards, so
         * every read, including through getReader, goes through one shared LimitedInputStream.
         */
        private LimitedInputStream limited;
        private ServletInputStream servletStream;

        LimitedRequest(HttpServletRequest request, long limit) {
            super(request);
            this.limit = limit;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // Without this cache, each call would build a fresh LimitedInputStream.
            if (servletStream == null) {
                final ServletInputStream raw = super.getInputStream();
                limited = new LimitedInputStream(raw, limit);
                servletStream = new ServletInputStream() {
                    // Readiness and async callbacks go to the raw stream; only the reads
                    // themselves pass through the limit.
                    @Override public boolean isFinished() { return raw.isFinished(); }
                    @Override public boolean isReady() { return raw.isReady(); }
                    @Override public void setReadListener(ReadListener l) { raw.setReadListener(l); }
                    @Override public int read() throws IOException { return limited.read(); }
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        return limited.read(b, off, len);
                    }
                };
            }
            return servletStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            String enc = getCharacterEncoding();
            // Decodes the same limited stream with the request's declared charset, or UTF-8 when
            // none is set.
            Charset cs = enc != null ? Charset.forName(enc) : StandardCharsets.UTF_8;
            return new BufferedReader(new InputStreamReader(getInputStream(), cs));
        }

        @Override
        public Collection<Part> getParts() throws IOException, ServletException {
            Collection<Part> parts = super.getParts();
            enforce(parts);
            return parts;
        }

        @Override
        public Part getPart(String name) throws IOException, ServletException {
            // All parts are totalled before the named one is returned, so a lookup by name cannot
            // skip the size check.
            enforce(super.getParts());
            return super.getPart(name);
        }

        /**
         * Backstop for multipart: the total size of the parts is checked here. An
         * oversized upload has its parts deleted and is rejected.
         */
        private void enforce(Collection<Part> parts) throws UploadLimitExceededException {
            // Sums the parts' sizes. For example, with a 25 MiB limit, parts of 15 MiB and 15 MiB
            // total 30 MiB, so they are deleted and the request is rejected.
            long total = 0;
            for (Part part : parts) {
                total += part.getSize();
            }
            if (total > limit) {
                for (Part part : parts) {
                    // Deletion is best effort; a part that fails to delete does not stop the rest
                    // or hide the exception.
                    try { part.delete(); } catch (IOException ignored) { /* best effort */ }
                }
                throw new UploadLimitExceededException(
                        "Upload is larger than the allowed " + limit + " bytes", limit);
            }
        }
    }
}
