package cloud;

// PLACEHOLDER: to be written (Azure VM and Azure SQL issues)
class AzureStorageRoutes {
	static void blob(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
	static void table(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
}
