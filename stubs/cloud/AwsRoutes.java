package cloud;

// PLACEHOLDER: to be written (AWS issue)
class AwsRoutes {
	static void ecs(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
	static void lambda(CloudServer.Request r) throws java.io.IOException { CloudServer.send(r.exchange, 501, "{}"); }
}
