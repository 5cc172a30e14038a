package cloud;

// PLACEHOLDER: to be written (Azure SQL issue). State: azure.blobs {"<account>/<container>/<blob path>": "<text>"}
class AzureBlobRoutes {
	static void blob(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
}
