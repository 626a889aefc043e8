/*
 * Holds the server's shared resources, built from one configuration element: request handlers
 * keyed by node and name, the JDBC connection pools, and three object pools of data outputs,
 * request parsers and log sessions. The constructor loads them in a fixed order: I/O settings and
 * object pools first, then handlers, then DB pools. Callers borrow an object with a get method and
 * return it with the matching put. A get on an empty pool creates a new object instead of waiting.
 * A put keeps the object only while the pool holds fewer than corePoolSize objects. destroy tears
 * everything down and nulls the fields.
 */
package calnovan.service.web;

import calnovan.io.DataOutput;
import calnovan.io.RequestParser;
import calnovan.service.DBPoolManager;
import calnovan.service.DBPoolProp;
import calnovan.service.LogSession;
import calnovan.service.ServiceHandler;
import calnovan.utils.ExBufferManager;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.LogManager;
import calnovan.utils.Logger;
import calnovan.utils.Stack;
import calnovan.utils.XMLUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Calnovan Handler Container
 */
public class DataStore {

    /**
     * Pools of free objects; the put methods cap each one at corePoolSize.
     */
    private Stack logSessions;
    private Stack reqParsers;
    private Stack dataOutputs;
    private Map<String, ServiceHandler> handlers = null;
    /**
     * These defaults are replaced by values read in loadInputOutput before any pool is built.
     */
    private int corePoolSize = 10;
    private int bufferSize = 8192;
    private int gmxPrecision = 10;
    private String outputMode = "uncompress";
    private Logger svrLogger;
    private Logger ioLogger;
    private String svrLoggerName;
    private String ioLoggerName;


    /**
     * Creates the buffer pools, the request handlers and the JDBC connection
     * pools from the given configuration element.
     */
    public DataStore(final Element elem, final String loggerName) {

        // svrLoggerName is set before loadDBPools, which copies it into every pool's properties.
        svrLoggerName = loggerName;
        svrLogger = LogManager.getManager().getLogger(svrLoggerName);
        System.out.println(">> Create ByteBufferPool.");
        loadInputOutput(elem);
        System.out.println(">> Create RequestHandler.");
        loadHandlers(elem);
        System.out.println(">> Create JDBCNode Connection");
        loadDBPools(elem);
    }

    public Logger getSvrLogger() {
        return this.svrLogger;
    }

    public Logger getIOLogger() {
        return this.ioLogger;
    }

    private void loadHandlers(final Element elem) {
        try {
            // Wrapped with Collections.synchronizedMap so that each get and put on the map is
            // synchronized.
            handlers = Collections.synchronizedMap(new HashMap<String, ServiceHandler>());
            
            Element e = XMLUtil.getElementByName(elem, "HandlerList");
            Element[] children = XMLUtil.getChildElements(e, "Handler");
            NamedNodeMap attr;

            String requestHandlerName;
            String node;
            String handlerClassName;
            ServiceHandler handler;
            String handlerKey;

            for (int i = 0; i < children.length; i++) {

                attr = children[i].getAttributes();
                requestHandlerName = XMLUtil.getString(attr, "name");
                node = XMLUtil.getString(attr, "node");
                handlerClassName = XMLUtil.getString(attr, "className");
                // The key is node then name, both upper-cased, so node "gis" and name "select"
                // give "GISSELECT". A later Handler with the same pair replaces the earlier one.
                handlerKey = node.toUpperCase() + requestHandlerName.toUpperCase();
                // The named class needs a no-argument constructor and must be a ServiceHandler;
                // any failure aborts construction through rethrow.
                handler = (ServiceHandler) Class.forName(handlerClassName).newInstance();
                handlers.put(handlerKey, handler);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void loadDBPools(final Element elem) {

        Element[] children;
        DBPoolProp[] props;
        DBPoolProp p;

        // Each JDBCNode child under DataSource yields one DBPoolProp, and all of them are handed
        // to DBPoolManager.create in one call.
        children = XMLUtil.getChildElements(XMLUtil.getElementByName(elem,
                "DataSource"), "JDBCNode");

        props = new DBPoolProp[children.length];

        for (int i = 0; i < children.length; i++) {
            p = new DBPoolProp();
            p.setName(XMLUtil.getString(children[i], "NodeName"));
            p.setDriver(XMLUtil.getString(children[i], "Driver"));
            p.setUrl(XMLUtil.getString(children[i], "Url"));
            p.setProperty("user", XMLUtil.getString(children[i], "User"));
            p.setProperty("password", XMLUtil.getString(children[i], "Passwd"));
            p.setProperty("encoding", XMLUtil.getString(children[i], "Encoding"));
            p.setCheckQuery(XMLUtil.getString(children[i], "CheckQuery"));
            p.setMinCapacity(XMLUtil.getInt(children[i], "MinCapacity"));
            p.setMaxCapacity(XMLUtil.getInt(children[i], "MaxCapacity"));
            p.setWaitTimeout(XMLUtil.getInt(children[i], "WaitTimeout"));
            p.setCheckTimeout(XMLUtil.getInt(children[i], "CheckTimeout"));
            p.setLoggerName(svrLoggerName);
            props[i] = p;
            System.out.println(p.toString());
        }
        DBPoolManager.create(props);
    }

    private void loadInputOutput(final Element elem) {
        Element e = XMLUtil.getElementByName(elem, "InputOutput");
        NamedNodeMap attr = e.getAttributes();

        ioLoggerName = XMLUtil.getString(attr, "logger");
        ioLogger = LogManager.getManager().getLogger(ioLoggerName);

        // corePoolSize sets both how many objects each pool starts with and the cap that the put
        // methods enforce.
        corePoolSize = XMLUtil.getInt(e, "CorePoolSize");
        logSessions = new Stack(corePoolSize);
        reqParsers = new Stack(corePoolSize);
        bufferSize = XMLUtil.getInt(e, "BufferSize");
        outputMode = XMLUtil.getString(e, "OutputMode");
        gmxPrecision = XMLUtil.getInt(e, "GMXPrecision");
        dataOutputs = new Stack(corePoolSize);
        ExBufferManager.create(bufferSize, corePoolSize, true);
        // Prefills each pool, so a corePoolSize of 10 gives 10 outputs, 10 parsers and 10
        // sessions.
        for (int i = 0; i < corePoolSize; i++) {
            dataOutputs.add(newDataOutput());
            reqParsers.add(new RequestParser());
            logSessions.add(new LogSession());
        }
    }

    /**
     * The argument must already be the upper-cased node+name key built in loadHandlers; an unknown
     * key returns null.
     */
    public ServiceHandler getHandler(final String reqHandlerClass) {
        return handlers.get(reqHandlerClass);
    }

    public LogSession getLogSession() {
        // Takes a pooled session without blocking; null means the pool is empty, so a new session
        // is made.
        LogSession logSess = (LogSession) logSessions.removeNoWait();

        if (logSess == null) {
            logSess = new LogSession();
        }
        return logSess;
    }

    public void putLogSession(LogSession logSess) {

        if (logSess == null) {
            return;
        }
        // A session returned when the pool is at its cap is destroyed instead of kept.
        if (logSessions.size() < corePoolSize) {
            logSessions.add(logSess);
        } else {
            logSess.destroy();
        }
    }

    public RequestParser getReqParser() {
        RequestParser parser = (RequestParser) reqParsers.removeNoWait();
        if (parser == null) {
            parser = new RequestParser();
        }
        return parser;
    }

    public void putReqParser(RequestParser parser) {
        if (parser == null) {
            return;
        }
        // A parser returned to a full pool is not kept.
        if (reqParsers.size() < corePoolSize) {
            reqParsers.add(parser);
        }
    }

    public void putDataOutput(DataOutput out) {
        if (out == null) {
            return;
        }
        // Cleaned before pooling so that the next borrower starts from an empty output.
        out.cleanUp();
        if (dataOutputs.size() < corePoolSize) {
            dataOutputs.add(out);
        } else {
            out.cleanUp();
        }
    }

    public DataOutput getDataOutput() {
        DataOutput out = (DataOutput) dataOutputs.removeNoWait();
        if (out == null) {
            out = newDataOutput();
        }
        return out;
    }

    private DataOutput newDataOutput() {
        // Each output owns a direct buffer of bufferSize bytes and takes the configured output
        // mode and GMX precision.
        DataOutput out = new DataOutput(
                ExByteBuffer.allocateDirect(bufferSize), bufferSize);
        out.setZipType(outputMode);
        out.setGMXScale(gmxPrecision);
        return out;
    }

    /**
     * Synchronized so that concurrent calls do not interleave. Afterwards the pools and the
     * handler map are null, so the get and put methods and getHandler must not be called.
     */
    public synchronized void destroy() {

        System.out.println("Destroy ServiceHandlers.");
        if (handlers != null) {
            handlers.clear();
            handlers = null;
        }
        System.out.println("Destroy PooledBuffers.");
        ExBufferManager.getManager().destroy();

        System.out.println("Destroy RequestParsers");
        if (reqParsers != null) {
            reqParsers.clear();
            reqParsers = null;
        }
        System.out.println("Destroy PooledDataOutputs");
        if (dataOutputs != null) {
            dataOutputs.clear();
            dataOutputs = null;
        }
        System.out.println("Destroy LogSessions");
        if (logSessions != null) {
            logSessions.clear();
            logSessions = null;
        }
        System.out.println("Destroy DBConnection Pools");
        DBPoolManager.getManager().destroy();

        svrLogger = null;
        ioLogger = null;
    }

    // Rethrows any throwable as is, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
