// Example of a caller of ru.cyvovex.report: sends an error report through an HttpReportProvider
// whose reportToJson writes the Report with Jackson, and prints what send did.
// java -cp target/bootstrap.jar -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/report-stand-in.p12 -Djavax.net.ssl.trustStorePassword=changeit examples/ReportExample.java LAUNCHER GUI.init <file>
// java -cp target/bootstrap.jar -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/report-stand-in.p12 -Djavax.net.ssl.trustStorePassword=changeit examples/ReportExample.java CLIENT GUI.init -t "some text"
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.file.Paths;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.report.api.Report;
import ru.cyvovex.report.api.provider.ReportException;
import ru.cyvovex.report.impl.HttpReportProvider;

public class ReportExample {

    static class JacksonReportProvider extends HttpReportProvider {
        @Override
        protected String reportToJson(Report report) throws ReportException {
            try {
                return Jackson.getMapper().writeValueAsString(report);
            } catch (JsonProcessingException e) {
                throw new ReportException("Failed to write report!", e);
            }
        }
    }

    public static void main(String[] args) {
        final Report.Type type = Report.Type.valueOf(args[0]);
        try {
            final Report report = args[2].equals("-t") ? Report.of(type, args[1], args[3]) : Report.of(type, args[1], Paths.get(args[2]));
            new JacksonReportProvider().send(report);
            System.out.println("Sent " + report);
        } catch (ReportException e) {
            System.out.println("Not sent: " + e.getMessage());
            if (e.getCause() != null) {
                System.out.println("  attempt: " + e.getCause());
                for (Throwable attempt : e.getCause().getSuppressed())
                    System.out.println("  attempt: " + attempt);
            }
        }
    }
}
