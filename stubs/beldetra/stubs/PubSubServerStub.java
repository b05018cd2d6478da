/*
 * Stand-in for Google Cloud Pub/Sub, on loopback only: the subscriber side that the program's
 * client calls (StreamingPull, Acknowledge, ModifyAckDeadline) over plaintext gRPC, for a program
 * started with PUBSUB_EMULATOR_HOST=127.0.0.1:<grpc port>. Its subscriptions are named when it
 * starts; a subscription it doesn't hold answers NOT_FOUND. A message is published with an HTTP
 * POST to http://127.0.0.1:<http port>/<subscription id>, whose body becomes the message's data.
 * Messages not acknowledged when their stream ends are delivered again on the next stream.
 */
package beldetra.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.util.Timestamps;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.StreamingPullRequest;
import com.google.pubsub.v1.StreamingPullResponse;
import com.google.pubsub.v1.SubscriberGrpc;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class PubSubServerStub extends SubscriberGrpc.SubscriberImplBase implements AutoCloseable {

    /** Messages waiting for delivery, by subscription id (the last part of the full name). */
    private final Map<String, BlockingQueue<PubsubMessage>> queues = new ConcurrentHashMap<>();
    /** Delivered messages not yet acknowledged, by ack id. */
    private final Map<String, PubsubMessage> outstanding = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private Server grpcServer;
    private HttpServer httpServer;

    /** Usage: PubSubServerStub GRPC_PORT HTTP_PORT SUBSCRIPTION_ID... */
    public static void main(String[] args) throws IOException {
        String[] subscriptions = Arrays.copyOfRange(args, 2, args.length);
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), subscriptions);
        System.out.println("Pub/Sub stand-in: gRPC on 127.0.0.1:" + args[0] + ", publish with POST http://127.0.0.1:"
                + args[1] + "/<subscription>; subscriptions " + String.join(", ", subscriptions));
    }

    /** Starts the gRPC server and, when httpPort is above 0, the HTTP publish endpoint. */
    public static PubSubServerStub start(int grpcPort, int httpPort, String... subscriptionIds) throws IOException {
        PubSubServerStub stub = new PubSubServerStub();
        for (String id : subscriptionIds) {
            stub.queues.put(id, new LinkedBlockingQueue<>());
        }
        stub.grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), grpcPort))
                .addService(stub).build().start();
        if (httpPort > 0) {
            stub.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
            stub.httpServer.createContext("/", exchange -> {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                String subscriptionId = exchange.getRequestURI().getPath().substring(1);
                boolean published = "POST".equals(exchange.getRequestMethod()) && stub.publish(subscriptionId, body);
                exchange.sendResponseHeaders(published ? 200 : 404, -1);
                exchange.close();
            });
            stub.httpServer.start();
        }
        return stub;
    }

    /** Queues a message for the subscription; false when the stand-in doesn't hold it. */
    public boolean publish(String subscriptionId, byte[] data) {
        BlockingQueue<PubsubMessage> queue = queues.get(subscriptionId);
        if (queue == null) {
            return false;
        }
        queue.add(PubsubMessage.newBuilder()
                .setMessageId(String.valueOf(nextId.getAndIncrement()))
                .setData(ByteString.copyFrom(data))
                .setPublishTime(Timestamps.fromMillis(System.currentTimeMillis()))
                .build());
        return true;
    }

    @Override
    public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> responses) {
        return new StreamObserver<StreamingPullRequest>() {
            private final Set<String> ackIds = ConcurrentHashMap.newKeySet();
            private volatile BlockingQueue<PubsubMessage> queue;
            private volatile boolean open = true;

            @Override
            public void onNext(StreamingPullRequest request) {
                // Later requests carry acks or keepalive pings, each answered with an empty
                // response as the service does; the first one names the subscription.
                request.getAckIdsList().forEach(outstanding::remove);
                if (queue != null) {
                    synchronized (responses) {
                        if (open) {
                            responses.onNext(StreamingPullResponse.getDefaultInstance());
                        }
                    }
                    return;
                }
                String name = request.getSubscription();
                // Only the part after the last slash is matched, so the project in the full name
                // is ignored, whereas Pub/Sub resolves the whole projects/.../subscriptions/...
                // name.
                queue = queues.get(name.substring(name.lastIndexOf('/') + 1));
                if (queue == null) {
                    open = false;
                    synchronized (responses) {
                        responses.onError(Status.NOT_FOUND.withDescription("Resource not found (resource=" + name + ").").asRuntimeException());
                    }
                    return;
                }
                Thread delivery = new Thread(this::deliver, "pubsub-stub-" + name);
                delivery.setDaemon(true);
                delivery.start();
            }

            private void deliver() {
                try {
                    while (open) {
                        // Messages go out one per response as soon as they are queued, with no
                        // flow control: the limits on outstanding messages and bytes that a
                        // StreamingPullRequest may carry are ignored, unlike Pub/Sub, which
                        // honours them.
                        PubsubMessage message = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (message == null) {
                            continue;
                        }
                        String ackId = "ack-" + message.getMessageId() + "-" + nextId.getAndIncrement();
                        synchronized (responses) {
                            if (!open) {
                                queue.add(message);
                                return;
                            }
                            outstanding.put(ackId, message);
                            ackIds.add(ackId);
                            responses.onNext(StreamingPullResponse.newBuilder()
                                    .addReceivedMessages(ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message))
                                    .build());
                        }
                    }
                } catch (InterruptedException | RuntimeException e) {
                    open = false;
                }
            }

            @Override
            public void onError(Throwable t) {
                close(false);
            }

            @Override
            public void onCompleted() {
                close(true);
            }

            private void close(boolean complete) {
                synchronized (responses) {
                    boolean wasOpen = open;
                    open = false;
                    // Whatever this stream did not get acknowledged is delivered again later.
                    for (String ackId : ackIds) {
                        PubsubMessage message = outstanding.remove(ackId);
                        if (message != null) {
                            queue.add(message);
                        }
                    }
                    if (complete && wasOpen) {
                        responses.onCompleted();
                    }
                }
            }
        };
    }

    @Override
    public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> response) {
        request.getAckIdsList().forEach(outstanding::remove);
        response.onNext(Empty.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> response) {
        // The request is ignored and no ack deadline is tracked, so a delivered message returns
        // only when its stream closes unacknowledged, unlike Pub/Sub, which extends the deadline
        // on this call and redelivers a message whose deadline passes.
        response.onNext(Empty.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public void close() throws InterruptedException {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        grpcServer.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
}
