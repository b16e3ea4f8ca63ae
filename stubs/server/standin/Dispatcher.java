// Stand-in for the company's dispatcher, which cannot be had: it declares the exchanges the app
// binds its queue to, publishes orders, reservations, removals, cancels and messages to a driver's
// queue with the headers and content types that RabbitResponseConsumer reads (bodies built with the
// app's own protobuf classes), and keeps what the app publishes to it (GPS/status updates and
// driver messages on the "Drivers" exchange). Talks to a real RabbitMQ broker on this machine.
package standin;

import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;
import com.gardezo.taxiplex.drivers.protobuf.OrderModel;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher implements AutoCloseable {

    public static final String DRIVERS = "Drivers";

    private final Connection connection;
    private final Channel channel;
    private final String districtExchange;
    /** What the app published: GPS/status updates and driver messages, in arrival order. */
    public final List<DriverUpdateMessage.DriverUpdate> updates = new CopyOnWriteArrayList<>();
    public final List<DriverMessageModel.DriverMessage> driverMessages = new CopyOnWriteArrayList<>();

    public Dispatcher(String host, String districtExchange) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setUsername("guest");
        factory.setPassword("guest");
        factory.setVirtualHost(System.getProperty("standin.vhost", "/"));
        connection = factory.newConnection();
        channel = connection.createChannel();
        this.districtExchange = districtExchange;
        channel.exchangeDeclare(DRIVERS, "topic");
        channel.exchangeDeclare(districtExchange, "topic");
        String inbox = channel.queueDeclare().getQueue();
        channel.queueBind(inbox, DRIVERS, "GPSUpdates.#");
        channel.queueBind(inbox, DRIVERS, "*.Messages");
        DeliverCallback keep = (tag, delivery) -> {
            String type = delivery.getProperties().getContentType();
            if ("DriverUpdate".equals(type)) {
                updates.add(DriverUpdateMessage.DriverUpdate.parseFrom(delivery.getBody()));
            } else if ("DriverMessage".equals(type)) {
                driverMessages.add(DriverMessageModel.DriverMessage.parseFrom(delivery.getBody()));
            }
        };
        channel.basicConsume(inbox, true, keep, tag -> { });
    }

    /** Offers an order (as the API's order JSON) to every driver of a district, with optional extra headers (Fare, Distance…). */
    public void offerOrder(String districtId, JsonObject order, Map<String, Object> extraHeaders) throws Exception {
        Map<String, Object> headers = new HashMap<>(extraHeaders);
        headers.put("OrderID", order.get("OrderIDString").getAsString());
        publish(districtExchange, "eTaxi." + districtId, "OrderDetails", headers, details(order).toByteArray());
    }

    /** OrderStatus 2 (reserve a known order), 3 or 4 (remove it), 8 (cancel it, with a reason). */
    public void orderStatus(String userId, String orderId, int status, String cancelReason) throws Exception {
        Map<String, Object> headers = new HashMap<>();
        headers.put("OrderID", orderId);
        headers.put("OrderStatus", status);
        if (cancelReason != null) {
            headers.put("CancelReason", cancelReason.replace(' ', '+'));
        }
        publish(DRIVERS, userId, "OrderDetails", headers, new byte[0]);
    }

    /** A dispatcher text message; cmd "logout" logs the driver out. */
    public void message(String userId, String sender, String text, boolean emergency, String cmd) throws Exception {
        DriverMessageModel.DriverMessage.Builder message = DriverMessageModel.DriverMessage.newBuilder()
                .setSender(sender).setMessage(text).setIsEmergency(emergency);
        if (cmd != null) {
            message.setCmd(cmd);
        }
        publish(DRIVERS, userId, "DriverMessage", new HashMap<>(), message.build().toByteArray());
    }

    /** An administrator's message; with an update address it announces a new app version. */
    public void adminMessage(String userId, String text, String updateUrl) throws Exception {
        Map<String, Object> headers = new HashMap<>();
        if (updateUrl != null) {
            headers.put("UpdateURL", updateUrl);
        }
        publish(DRIVERS, userId, "AdminMessage", headers,
                DriverMessageModel.DriverMessage.newBuilder().setSender("admin").setMessage(text).build().toByteArray());
    }

    private void publish(String exchange, String key, String contentType, Map<String, Object> headers, byte[] body) throws Exception {
        channel.basicPublish(exchange, key, new AMQP.BasicProperties.Builder().contentType(contentType).headers(headers).build(), body);
    }

    /** The protobuf order built from the API's order JSON: coordinates as scaled decimals, the accept deadline in ticks. */
    static OrderModel.OrderDetails details(JsonObject order) {
        long deadlineMillis = System.currentTimeMillis() + 1000L * order.get("AcceptSeconds").getAsInt();
        return OrderModel.OrderDetails.newBuilder()
                .setOrderIDString(order.get("OrderIDString").getAsString())
                .setFromAddress(address(order.getAsJsonObject("FromAddress")))
                .setToAddress(address(order.getAsJsonObject("ToAddress")))
                .setPassengers(order.get("Passengers").getAsInt())
                .setComment(order.get("Comment").getAsString())
                .setPhone(order.get("Phone").getAsString())
                .setDateToAccept(OrderModel.DateTime.newBuilder().setValue(deadlineMillis * 10000))
                .setRezervationTimeString(order.get("RezervationTimeString").getAsString())
                .setVoiceURL(order.get("VoiceURL").getAsString())
                .build();
    }

    private static OrderModel.Address address(JsonObject a) {
        return OrderModel.Address.newBuilder()
                .setLocalityName(a.get("LocalityName").getAsString())
                .setStreetName(a.get("StreetName").getAsString())
                .setHouseNumber(a.get("HouseNumber").getAsString())
                .setFlatNumber(a.get("FlatNumber").getAsString())
                .setAddressText(a.get("AddressText").getAsString())
                .setLatitude(decimal(a.get("Latitude").getAsString()))
                .setLongitude(decimal(a.get("Longitude").getAsString()))
                .build();
    }

    private static OrderModel.Decimal decimal(String value) {
        BigDecimal d = new BigDecimal(value);
        return OrderModel.Decimal.newBuilder().setLo(d.unscaledValue().longValue()).setSignScale(d.scale()).build();
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
