package cloud;

// PLACEHOLDER: to be written (Azure VM issue)
class AzureMonitorRoutes {
	static void metrics(CloudServer.Request r, String path) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
}
