// Stand-in for the printers the app drives (a device, not rebuilt): on one loopback address it
// answers the discovery datagram on UDP 515, takes LPR jobs on TCP 515 and keeps each one, and a
// Wave printer also answers the SOAP status and job calls on HTTP port 80, with its job queue made
// of the LPR jobs it took, and serves the accounting field list. Run it alone with
// "java stubs/standin/StandInPrinter.java" or start it from a test.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInPrinter {
    /** One LPR job as the printer received it. */
    public static class Job {
        public final int id;
        public final String controlFile;
        public final byte[] data;
        public final Date received = new Date();

        Job(int id, String controlFile, byte[] data) {
            this.id = id;
            this.controlFile = controlFile;
            this.data = data;
        }

        /** A line of the control file without its one-letter command, e.g. 'N' for the job name. */
        public String control(char command) {
            for (String line : controlFile.split("\n")) {
                if (line.length() > 0 && line.charAt(0) == command) return line.substring(1);
            }
            return "";
        }

        public String dataText() {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    /** A media feeder: roll or tray, loaded or not, with the name of its media. */
    public static class FeederState {
        final boolean roll;
        final boolean loaded;
        final String media;

        public FeederState(boolean roll, boolean loaded, String media) {
            this.roll = roll;
            this.loaded = loaded;
            this.media = media;
        }
    }

    /** An ink with its level in percent and its colour. */
    public static class Ink {
        final String name;
        final int level, red, green, blue;

        public Ink(String name, int level, int red, int green, int blue) {
            this.name = name;
            this.level = level;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    public final String address;
    public final String model;
    public final boolean wave;
    public final List<Job> jobs = new CopyOnWriteArrayList<>();
    public volatile String systemState = "Running";
    public final List<String> stateReasons = new CopyOnWriteArrayList<>();
    public final List<FeederState> feeders = new CopyOnWriteArrayList<>();
    public final List<Ink> inks = new CopyOnWriteArrayList<>();
    public volatile boolean folder;
    /** The accounting field list served at /servlet/ALDownloadFields; none when null. */
    public volatile String accountFields;
    /** The SOAP operations received, in order, e.g. "cancelJob 3". */
    public final List<String> operations = new CopyOnWriteArrayList<>();

    private final List<StandInPrinter> group;
    private DatagramSocket discovery;
    private ServerSocket lpr;
    private HttpServer http;
    private int nextJobId = 1;

    /** Printers that share a group answer a discovery datagram sent to any of them, as on one network. */
    public StandInPrinter(String address, String model, boolean wave, List<StandInPrinter> group) {
        this.address = address;
        this.model = model;
        this.wave = wave;
        this.group = group;
        group.add(this);
        if (wave) {
            folder = true;
            feeders.add(new FeederState(true, true, "Plain 914"));
            feeders.add(new FeederState(true, false, "Photo 610"));
            inks.add(new Ink("Cyan", 75, 0, 255, 255));
            inks.add(new Ink("Black", 20, 0, 0, 0));
        }
    }

    public StandInPrinter start() throws IOException {
        InetAddress host = InetAddress.getByName(address);
        discovery = new DatagramSocket(new InetSocketAddress(host, 515));
        lpr = new ServerSocket();
        lpr.setReuseAddress(true);
        lpr.bind(new InetSocketAddress(host, 515));
        thread(this::answerDiscovery);
        thread(this::takeJobs);
        if (wave) {
            http = HttpServer.create(new InetSocketAddress(host, 80), 0);
            http.createContext("/eip/wave/", this::soap);
            http.createContext("/servlet/ALDownloadFields", this::fields);
            http.start();
        }
        return this;
    }

    public void stop() {
        discovery.close();
        try {
            lpr.close();
        } catch (IOException ignored) {
        }
        if (http != null) {
            http.stop(0);
        }
        group.remove(this);
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    // Discovery

    private void answerDiscovery() {
        byte[] buffer = new byte[64];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                String text = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.equals("OCEPRINTER\n\0")) continue;
                for (StandInPrinter printer : group) {
                    byte[] reply = ("MANUFACTURER: OCE; MODEL: " + printer.model + "; RELEASE: 1.0; BACKCHANNEL: "
                            + (printer.wave ? "BC_OBIS" : "BC_OCI") + ";").getBytes(StandardCharsets.UTF_8);
                    printer.discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    // LPR

    private void takeJobs() {
        while (!lpr.isClosed()) {
            try (Socket client = lpr.accept()) {
                takeJob(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    private void takeJob(InputStream in, OutputStream out) throws IOException {
        String start = line(in);
        if (!start.startsWith("\u0002")) return;
        out.write(0);
        String control = line(in);
        Matcher size = Pattern.compile("\u0002(\\d+) cfA.*").matcher(control);
        if (!size.matches()) return;
        in.read(); // the 0x00 that follows the subcommand
        out.write(0);
        String controlFile = new String(read(in, Integer.parseInt(size.group(1))), StandardCharsets.UTF_8);
        out.write(0);
        String data = line(in);
        if (!data.startsWith("\u0003")) return;
        out.write(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        synchronized (this) {
            jobs.add(new Job(nextJobId++, controlFile, bytes.toByteArray()));
        }
        out.write(0);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static byte[] read(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int n = in.read(bytes, done, count - done);
            if (n < 0) throw new IOException("connection closed");
            done += n;
        }
        return bytes;
    }

    // SOAP

    private void soap(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String operation = action == null ? "" : action.replace("\"", "").replaceFirst(".*/", "");
        String jobId = element(request, "jobId");
        operations.add(jobId == null ? operation : operation + " " + jobId);
        String body;
        switch (operation) {
            case "getSystemElements":
                body = "<w><systemStatus><systemState>" + systemState + "</systemState></systemStatus></w>";
                break;
            case "openClientSession":
            case "closeClientSession":
                body = "<w><clientSessionHandle>session-" + address + "</clientSessionHandle></w>";
                break;
            case "getMediaFeederElements":
                body = feederList();
                break;
            case "getFinishingElements":
                body = folder ? "<list><e><finisherDescription><finisherType>Folder</finisherType></finisherDescription></e></list>" : "<list/>";
                break;
            case "getMarkerFeederElements":
                body = inkList();
                break;
            case "getPrinterElements":
                StringBuilder reasons = new StringBuilder();
                for (String reason : stateReasons) reasons.append("<x>").append(reason).append("</x>");
                body = "<w><printerStatus><printerStateReasons>" + reasons + "</printerStateReasons></printerStatus></w>";
                break;
            case "getJobsInPrinterQueue":
                body = jobQueue();
                break;
            case "cancelJob":
            case "promoteJob":
                Job job = job(jobId);
                if (job == null) {
                    fault(exchange, "No job " + jobId);
                    return;
                }
                synchronized (this) {
                    jobs.remove(job);
                    if (operation.equals("promoteJob")) jobs.add(0, job);
                }
                body = "<w><jobId>" + jobId + "</jobId></w>";
                break;
            default:
                fault(exchange, "Unknown operation " + operation);
                return;
        }
        answer(exchange, 200, "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><"
                + operation + "Response>" + body + "</" + operation + "Response></v:Body></v:Envelope>");
    }

    private String feederList() {
        StringBuilder list = new StringBuilder("<list>");
        for (FeederState feeder : feeders) {
            list.append("<f><mediaFeederStatus><mediaFeederState>").append(feeder.loaded ? "Loaded" : "Empty")
                    .append("</mediaFeederState><mediaSupplyDescription><mediaSupplyName>").append(feeder.media)
                    .append("</mediaSupplyName></mediaSupplyDescription></mediaFeederStatus><mediaFeederDescription><mediaFeederType>")
                    .append(feeder.roll ? "ContinuousRollFeeder" : "SheetFeeder").append("</mediaFeederType></mediaFeederDescription></f>");
        }
        return list.append("</list>").toString();
    }

    private String inkList() {
        StringBuilder list = new StringBuilder("<list>");
        for (Ink ink : inks) {
            list.append("<m><markerFeederStatus><markerSupplyLevel>").append(ink.level)
                    .append("</markerSupplyLevel><markerSupplyDescription><markerSupplyName>").append(ink.name)
                    .append("</markerSupplyName><markerSupplyColor red=\"").append(ink.red).append("\" green=\"").append(ink.green)
                    .append("\" blue=\"").append(ink.blue).append("\"/></markerSupplyDescription></markerFeederStatus></m>");
        }
        return list.append("</list>").toString();
    }

    /** Each job in a wrapper of its own; an empty queue is one empty wrapper. */
    private String jobQueue() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        StringBuilder queue = new StringBuilder();
        boolean first = true;
        for (Job job : jobs) {
            queue.append("<printJob><job><jobStatus><jobId>").append(job.id).append("</jobId><jobUri>lpr://").append(address)
                    .append('/').append(job.id).append("</jobUri><jobState>").append(first ? "Processing" : "Pending")
                    .append("</jobState><jobStateReasons><r>None</r></jobStateReasons><jobOperationSupported><o>CancelPrintJob</o>")
                    .append(first ? "" : "<o>PromotePrintJob</o>").append("</jobOperationSupported><dateTimeAtCreation>")
                    .append(format.format(job.received)).append("</dateTimeAtCreation></jobStatus><jobDescription><jobName>")
                    .append(escape(job.control('N'))).append("</jobName><jobOriginatingUserName>").append(escape(job.control('H')))
                    .append("</jobOriginatingUserName></jobDescription></job></printJob>");
            first = false;
        }
        return queue.length() == 0 ? "<printJob/>" : queue.toString();
    }

    private Job job(String id) {
        for (Job job : jobs) {
            if (String.valueOf(job.id).equals(id)) return job;
        }
        return null;
    }

    private static String element(String xml, String localName) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        answer(exchange, 500, "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><v:Fault>"
                + "<faultcode>v:Client</faultcode><faultstring>" + escape(message) + "</faultstring></v:Fault></v:Body></v:Envelope>");
    }

    private void fields(HttpExchange exchange) throws IOException {
        String fields = accountFields;
        if (fields == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            answer(exchange, 200, fields);
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Two printers: a plain LPR printer on 127.0.0.2 and a Wave printer on 127.0.0.3. */
    public static List<StandInPrinter> startTwo() throws IOException {
        List<StandInPrinter> group = new CopyOnWriteArrayList<>();
        new StandInPrinter("127.0.0.2", "tds450", false, group).start();
        new StandInPrinter("127.0.0.3", "colorwave650", true, group).start();
        return new ArrayList<>(group);
    }

    public static void main(String[] args) throws Exception {
        for (StandInPrinter printer : startTwo()) {
            System.out.println("Stand-in printer " + printer.model + " on " + printer.address + (printer.wave ? " (Wave, SOAP on port 80)" : " (LPR)"));
        }
        Thread.currentThread().join();
    }
}
