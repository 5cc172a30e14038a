package cloud;

// PLACEHOLDER: to be written (Azure VM issue)
class AzureTableRoutes {
	static void table(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
}
