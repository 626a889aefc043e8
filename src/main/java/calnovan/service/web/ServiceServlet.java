/*
 * Connects HTTP to the service. init starts WebService from the config init-param. doPost parses
 * the posted XML into items, runs each on the handler keyed by its node and name, and returns the
 * binary response built in memory. Each request takes its parser, output and log session from the
 * DataStore, and puts them back in finally.
 */
package calnovan.service.web;

import calnovan.io.DataOutput;
import calnovan.io.Request;
import calnovan.io.RequestParser;
import calnovan.service.LogSession;
import calnovan.service.ServiceException;
import calnovan.service.ServiceHandler;
import calnovan.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the WebService with the config file that the init-param "config" names, and runs each
 * item of a posted request document on its handler.
 */
public class ServiceServlet extends HttpServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            WebService.get().init(config.getInitParameter("config"));
        } catch (Throwable t) {
            Logger logger = WebService.get().getServiceLogger();
            if (logger != null) {
                logger.info("WebService failed to start: " + t);
            }
            // Throwing here keeps the servlet out of service.
            throw new ServletException("WebService failed to start: " + t, t);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        DataStore store = WebService.get().getDataStore();
        RequestParser parser = store.getReqParser();
        DataOutput out = store.getDataOutput();
        LogSession log = store.getLogSession();
        try {
            log.reset(req.getRemoteAddr());
            // The whole response is built in memory first, so a failure partway sends only a 500
            // and no partial body.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.setOutputStream(bytes);
            for (Request item : parser.parse(req.getInputStream())) {
                // The key is the node name and then the handler name, both upper-cased; node db1
                // with Extent gives DB1EXTENT.
                String key = item.getNodeName().toUpperCase() + item.getName().toUpperCase();
                ServiceHandler handler = store.getHandler(key);
                if (handler == null) {
                    throw new ServiceException("No handler: " + key);
                }
                handler.perform(item, out, log);
            }
            resp.setContentType("application/octet-stream");
            bytes.writeTo(resp.getOutputStream());
        } catch (Throwable t) {
            // Any failure, in parsing or in a handler, becomes a 500 carrying the exception text.
            resp.sendError(500, t.toString());
        } finally {
            // Runs on success and failure alike, so the session is logged and all three objects go
            // back to the store.
            log.log(store.getIOLogger());
            store.putReqParser(parser);
            store.putDataOutput(out);
            store.putLogSession(log);
        }
    }

    @Override
    public void destroy() {
        WebService.get().destroy();
    }
}
