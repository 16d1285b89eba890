/*
 * Stand-in for an OpenTelemetry Collector: an OTLP gRPC metrics receiver on the loopback
 * interface that answers every Export and prints one line per data point it receives.
 */
package com.fendenor.stubs.collector;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.MetricsServiceGrpc;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

/**
 * Receives OTLP metrics and hands each data point, as one line, to a sink.
 */
public class Collector extends MetricsServiceGrpc.MetricsServiceImplBase {

	private final Consumer<String> sink;

	public Collector(Consumer<String> sink) {
		this.sink = sink;
	}

	/**
	 * Starts a collector on the loopback port; 0 takes a free one, which {@link Server#getPort()} tells.
	 */
	public static Server start(int port, Consumer<String> sink) throws IOException {
		return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
				.addService(new Collector(sink))
				.build()
				.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4317;
		Server server = start(port, System.out::println);
		System.out.println("Collector listening on " + server.getListenSockets());
		server.awaitTermination();
	}

	@Override
	public void export(ExportMetricsServiceRequest request, StreamObserver<ExportMetricsServiceResponse> response) {
		for (ResourceMetrics resourceMetrics : request.getResourceMetricsList()) {
			String service = text(resourceMetrics.getResource().getAttributesList(), "service.name");
			for (ScopeMetrics scopeMetrics : resourceMetrics.getScopeMetricsList()) {
				for (Metric metric : scopeMetrics.getMetricsList()) {
					// Only sum and gauge metrics become lines here, and histograms or other kinds
					// are skipped, whereas an OpenTelemetry Collector's OTLP receiver accepts
					// those kinds too.
					if (metric.hasSum()) {
						print(service, metric, "sum", metric.getSum().getDataPointsList());
					} else if (metric.hasGauge()) {
						print(service, metric, "gauge", metric.getGauge().getDataPointsList());
					}
				}
			}
		}
		response.onNext(ExportMetricsServiceResponse.getDefaultInstance());
		response.onCompleted();
	}

	private void print(String service, Metric metric, String kind, List<NumberDataPoint> points) {
		for (NumberDataPoint point : points) {
			String value = point.getValueCase() == NumberDataPoint.ValueCase.AS_INT ? Long.toString(point.getAsInt()) : Double.toString(point.getAsDouble());
			StringJoiner attributes = new StringJoiner(", ", "{", "}");
			for (KeyValue attribute : point.getAttributesList()) {
				attributes.add(attribute.getKey() + "=" + text(attribute.getValue()));
			}
			sink.accept(service + " " + metric.getName() + " " + kind + " " + value + " " + attributes);
		}
	}

	private static String text(List<KeyValue> attributes, String key) {
		for (KeyValue attribute : attributes) {
			if (attribute.getKey().equals(key)) {
				return text(attribute.getValue());
			}
		}
		return "";
	}

	private static String text(AnyValue value) {
		switch (value.getValueCase()) {
		case STRING_VALUE:
			return value.getStringValue();
		case INT_VALUE:
			return Long.toString(value.getIntValue());
		case DOUBLE_VALUE:
			return Double.toString(value.getDoubleValue());
		case BOOL_VALUE:
			return Boolean.toString(value.getBoolValue());
		default:
			return value.toString().trim();
		}
	}
}
