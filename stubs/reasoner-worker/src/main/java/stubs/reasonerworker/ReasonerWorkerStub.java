package stubs.reasonerworker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the reasoner worker, the separate program that runs the editor's explanation
 * jobs (the service's {@code ReasonerWorkerClient} calls it). A small HTTP server on 127.0.0.1:
 * <ul>
 *   <li>{@code POST /jobs/explain-inference} with {@code projectId}, {@code draftUserId},
 *       {@code reasoner} and {@code request} (the editor's explain request): 202, the job id, QUEUED;</li>
 *   <li>{@code GET /jobs/{id}}: the job, {@code jobType} EXPLAIN_INFERENCE, its {@code projectId},
 *       {@code status} QUEUED/RUNNING/COMPLETED/FAILED and, once COMPLETED, the rendered
 *       justifications; 404 without {@code jobId} for a job it does not know;</li>
 *   <li>{@code DELETE /jobs/{id}}: cancels a job that has not finished.</li>
 * </ul>
 * A job reads the project's main graph (or the user's draft graph) from Fuseki's graph store
 * and explains the axiom with owlexplanation and HermiT ({@link Explainer}). Jobs are kept in
 * memory only. Arguments: the port (default 8088) and Fuseki's graph-store URL (default
 * {@code http://127.0.0.1:3030/ontocode/data}).
 */
public class ReasonerWorkerStub {

    static final String JOB_TYPE = "EXPLAIN_INFERENCE";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService runners = Executors.newFixedThreadPool(2);
    private final Explainer explainer;

    ReasonerWorkerStub(Explainer explainer) {
        this.explainer = explainer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String dataUrl = args.length > 1 ? args[1] : "http://127.0.0.1:3030/ontocode/data";
        ReasonerWorkerStub worker = new ReasonerWorkerStub(new Explainer(dataUrl));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jobs/", worker::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Reasoner worker stand-in listening on 127.0.0.1:" + port + ", graphs from " + dataUrl);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/jobs/".length());
        String method = exchange.getRequestMethod();
        try {
            if ("POST".equals(method) && "explain-inference".equals(id)) {
                submit(exchange);
            } else if ("GET".equals(method)) {
                Job job = jobs.get(id);
                answer(exchange, job == null ? 404 : 200, job == null ? unknown(id) : job.view());
            } else if ("DELETE".equals(method)) {
                Job job = jobs.get(id);
                answer(exchange, job == null ? 404 : 200, job == null ? unknown(id) : job.cancel());
            } else {
                answer(exchange, 405, Map.of("success", false, "error", method + " is not served here"));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, Map.of("success", false, "error", String.valueOf(e.getMessage())));
        }
    }

    @SuppressWarnings("unchecked")
    private void submit(HttpExchange exchange) throws IOException {
        Map<String, Object> body = JSON.readValue(exchange.getRequestBody(), Map.class);
        Job job = new Job(UUID.randomUUID().toString(), (String) body.get("projectId"),
                (String) body.get("draftUserId"), (Map<String, Object>) body.get("request"));
        if (job.projectId == null || job.request == null) {
            answer(exchange, 400, Map.of("success", false, "error", "projectId and request are required"));
            return;
        }
        long ahead = jobs.values().stream().filter(j -> "QUEUED".equals(j.status)).count();
        job.future = runners.submit(job::run);
        jobs.put(job.id, job);
        Map<String, Object> accepted = new LinkedHashMap<>();
        accepted.put("success", true);
        accepted.put("jobId", job.id);
        accepted.put("status", "QUEUED");
        accepted.put("queuePosition", ahead + 1);
        answer(exchange, 202, accepted);
    }

    private static Map<String, Object> unknown(String id) {
        return Map.of("success", false, "error", "No job " + id + " on this worker");
    }

    private static void answer(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One explanation job and its state. */
    private final class Job {
        final String id;
        final String projectId;
        final String draftUserId;
        final Map<String, Object> request;
        final Instant submittedAt = Instant.now();
        volatile String status = "QUEUED";
        volatile boolean cancelled;
        volatile Future<?> future;
        Map<String, Object> result;
        String error;

        Job(String id, String projectId, String draftUserId, Map<String, Object> request) {
            this.id = id;
            this.projectId = projectId;
            this.draftUserId = draftUserId;
            this.request = request;
        }

        void run() {
            if (!start()) {
                return;
            }
            try {
                finish("COMPLETED", explainer.explain(projectId, draftUserId, request, () -> cancelled), null);
            } catch (Exception e) {
                finish("FAILED", null, e.getMessage() != null ? e.getMessage().lines().findFirst().orElse("") : e.toString());
            }
        }

        private synchronized boolean start() {
            if (cancelled) {
                return false;
            }
            status = "RUNNING";
            return true;
        }

        /** Records the outcome unless the job was cancelled meanwhile. */
        private synchronized void finish(String outcome, Map<String, Object> found, String failure) {
            if (!cancelled) {
                status = outcome;
                result = found;
                error = failure;
            }
        }

        synchronized Map<String, Object> cancel() {
            boolean stopping = "QUEUED".equals(status) || "RUNNING".equals(status);
            if (stopping) {
                cancelled = true;
                status = "FAILED";
                error = "Cancelled";
                future.cancel(true);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("success", true);
            answer.put("jobId", id);
            answer.put("cancelled", stopping);
            answer.put("status", status);
            return answer;
        }

        synchronized Map<String, Object> view() {
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("success", !"FAILED".equals(status));
            view.put("jobId", id);
            view.put("jobType", JOB_TYPE);
            view.put("projectId", projectId);
            view.put("status", status);
            view.put("submittedAt", submittedAt.toString());
            if (cancelled) {
                view.put("cancelled", true);
            }
            if (result != null) {
                view.put("result", result);
            }
            if (error != null) {
                view.put("error", error);
            }
            return view;
        }
    }
}
