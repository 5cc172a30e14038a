package cloud;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * Cloud stand-in routes for Azure Blob storage (<account>.blob.core.windows.net), as the azure-storage
 * SDK reads a blob: HEAD (exists) and GET (download) of /<container>/<blob path>. Answered from the
 * state's azure.blobs: {"<account>/<container>/<blob path>": "<text>"}; a missing blob is 404 BlobNotFound.
 */
class AzureBlobRoutes {

	static void blob(CloudServer.Request r) throws IOException {
		String account = r.host.substring(0, r.host.indexOf('.'));
		JsonElement text = CloudServer.section("azure", "blobs").get(account + r.path);
		// A missing container also gives BlobNotFound here, where Azure answers ContainerNotFound.
		if (text == null || !(r.method.equals("GET") || r.method.equals("HEAD"))) {
			CloudServer.send(r.exchange, 404, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code>"
					+ "<Message>The specified blob does not exist.</Message></Error>", "x-ms-error-code", "BlobNotFound");
			return;
		}
		CloudServer.send(r.exchange, 200, text.getAsString(), "x-ms-blob-type", "BlockBlob");
	}
}
