/*
 * Single entry point each handler implements to serve one request into a response, with an
 * optional log.
 */
package calnovan.service;

import calnovan.io.DataOutput;
import calnovan.io.Request;

public interface ServiceHandler
{
	public void perform( Request req, DataOutput response, LogSession log);
}
