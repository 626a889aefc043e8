/*
 * Holds one shared service object that reads an XML config file, creates file loggers, registers
 * named link nodes and, if enabled, builds a data store. `init` must run before `getDataStore`,
 * `getLinkNode` and `getServiceLogger` return anything useful; until then they return null. The
 * loggers are created first because the ServiceList and Server sections later look up loggers by
 * name. `destroy` clears the node map, tears down the data store and shuts down the log manager.
 */
package calnovan.service.web;

import calnovan.utils.FileLogger;
import calnovan.utils.IOUtil;
import calnovan.utils.LogManager;
import calnovan.utils.Logger;
import calnovan.utils.XMLUtil;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class WebService {
   /**
    * Volatile so that the double-checked locking in `get` never hands another thread a reference
    * to a half-constructed instance.
    */
   private static volatile WebService instance = null;
   private Map<String, LinkNode> linkNodes = null;
   private DataStore dataStore = null;

   private Logger serviceLogger;

   public static WebService get() {
      // The first check skips the lock once the instance exists. The second check, inside the
      // lock, stops two threads that both saw null from building two instances.
      if (instance == null) {
         synchronized (WebService.class){
            if (instance == null){
               instance = new WebService();
            }
         }
      }
      return instance;
   }

   private WebService(){
      // Wrapped so that puts during `init` and gets from other threads do not corrupt the map.
      // Keys are node names, so a later node with the same name replaces an earlier one.
      this.linkNodes = Collections.synchronizedMap(new HashMap<String, LinkNode>());
   }

   public DataStore getDataStore() {
      return this.dataStore;
   }

   public LinkNode getLinkNode(String nodeName) {
      return this.linkNodes.get(nodeName);
   }

   public Logger getServiceLogger() {
      return this.serviceLogger;
   }

   /**
    * Any failure, including checked IO or XML parse errors, is rethrown unchanged through
    * `sneakyThrow`, even though the method declares no exceptions. A second call adds the loggers
    * again and replaces any nodes that share a name.
    */
   public void init(String configFile) {
      try {
         System.out.println(">> Starting WebService Modules");

         FileInputStream fis = null;
         Element rootElement;
         try {
            // The stream is closed in `finally` even when parsing fails. `rootElement` is used
            // only after a successful parse.
            fis = new FileInputStream(configFile);
            rootElement = XMLUtil.parseDOM(fis);
         } finally {
            IOUtil.close(fis);
         }
         // Must come before the lookup below, which fetches the service logger by its configured
         // name.
         createLoggers(rootElement);

         Element eServiceList = XMLUtil.getElementByName(rootElement, "ServiceList");
         NamedNodeMap nmServiceList = eServiceList.getAttributes();
         String sLoggerName = XMLUtil.getAttrValue(nmServiceList, "logger");
         this.serviceLogger = LogManager.getManager().getLogger(sLoggerName);

         // All three kinds share one map, so a node name reused in a later section overwrites the
         // earlier node.
         loadRemoteWebs(eServiceList);
         loadRemoteHosts(eServiceList);
         loadEmbededHosts(eServiceList);

         Element eServer = XMLUtil.getElementByName(rootElement, "Server");
         NamedNodeMap nmServer = eServer.getAttributes();
         boolean bEnable = XMLUtil.getBoolean(nmServer, "enable");
         // When the Server section is disabled, `dataStore` stays null.
         if (bEnable) {
            sLoggerName = XMLUtil.getString(nmServer, "logger");
            System.out.println(">> Creating DataService Modules.");

            this.dataStore = new DataStore(eServer, sLoggerName);
         }
      } catch (Throwable t) {
         // checked exceptions pass through undeclared
         throw sneakyThrow(t);
      }
   }

   private void loadRemoteWebs(Element eServiceList) {
      Element[] eRemoteWebs = XMLUtil.getChildElements(eServiceList, "RemoteWeb");
      System.out.println(">> RemoteWeb Services. [" + eRemoteWebs.length + "]");

      for (int i = 0; i < eRemoteWebs.length; i++) {
         NamedNodeMap nmRemoteWeb = eRemoteWebs[i].getAttributes();
         // The node name comes from the element's attributes, while the remote node name and URL
         // are read through the element itself.
         String sNodeName = XMLUtil.getAttrValue(nmRemoteWeb, "name");
         LinkRemoteWeb node = new LinkRemoteWeb(sNodeName);

         String sRemoteNodeName = XMLUtil.getString(eRemoteWebs[i], "RemoteNodeName");
         node.setRemoteNode(sRemoteNodeName);
         String sURL = XMLUtil.getString(eRemoteWebs[i], "URL");
         node.setURL(sURL);
         this.linkNodes.put(node.getName(), node);

         System.out.println("   - " + node + " Created..");
      }
   }

   private void loadRemoteHosts(Element eServiceList) {
      Element[] eRemoteHosts = XMLUtil.getChildElements(eServiceList, "RemoteHost");
      System.out.println(">> RemoteHost Services. [" + eRemoteHosts.length + "]");

      for (int i = 0; i < eRemoteHosts.length; i++) {
         NamedNodeMap nmRemoteHost = eRemoteHosts[i].getAttributes();
         String sNodeName = XMLUtil.getAttrValue(nmRemoteHost, "name");
         LinkRemoteHost node = new LinkRemoteHost(sNodeName);

         String sHost = XMLUtil.getString(eRemoteHosts[i], "Host");
         // The port is read as an int and passed with the host in one call.
         int iPort = XMLUtil.getInt(eRemoteHosts[i], "Port");
         node.setHost(sHost, iPort);
         this.linkNodes.put(node.getName(), node);

         System.out.println("   - " + node + " Created..");
      }
   }

   private void loadEmbededHosts(Element eServiceList) {
      Element[] eEmbededHosts = XMLUtil.getChildElements(eServiceList, "EmbededHost");
      System.out.println(">> EmbededHost Services. [" + eEmbededHosts.length + "]");

      for (int i = 0; i < eEmbededHosts.length; i++) {
         NamedNodeMap nmEmbededHost = eEmbededHosts[i].getAttributes();
         String sNodeName = XMLUtil.getAttrValue(nmEmbededHost, "name");
         // Embedded hosts are built from their name alone.
         LinkEmbededHost node = new LinkEmbededHost(sNodeName);

         this.linkNodes.put(node.getName(), node);

         System.out.println("   - " + node + " Created..");
      }
   }

   /**
    * Static because it touches only the global `LogManager`. Each Logger element is registered
    * under its name attribute, built from its path, prefix, level and console attributes.
    */
   private static void createLoggers(Element rootElement) {
      Element eLoggerList = XMLUtil.getElementByName(rootElement, "LoggerList");
      Element[] eLoggers = XMLUtil.getChildElements(eLoggerList, "Logger");
      System.out.println(">> Creating Loggers. [" + eLoggers.length + "]");

      for (int i = 0; i < eLoggers.length; i++) {
         NamedNodeMap nmLogger = eLoggers[i].getAttributes();
         String sLoggerName = XMLUtil.getAttrValue(nmLogger, "name");
         LogManager.getManager().addLogger(sLoggerName, new FileLogger(
                 XMLUtil.getString(nmLogger, "path"),
                 XMLUtil.getString(nmLogger, "prefix"),
                 Logger.getLevel(XMLUtil.getString(nmLogger, "level")),
                 XMLUtil.getBoolean(nmLogger, "console")));
         System.out.println("   - Logger [" + sLoggerName + "] Created.");
      }
   }

   /**
    * Synchronized so that concurrent calls do not tear down twice. The null checks make a repeated
    * call skip the map and store, but `LogManager.destroy` runs on every call. The singleton
    * itself survives, so `get` still returns it afterwards.
    */
   public synchronized void destroy() {
      if (this.linkNodes != null) {
         this.linkNodes.clear();
         this.linkNodes = null;
      }

      if (this.dataStore != null) {
         this.dataStore.destroy();
         this.dataStore = null;
      }

      LogManager.getManager().destroy();
   }

   /**
    * `T` is inferred as `RuntimeException` at the call site, so the cast lets a checked exception
    * escape undeclared. The method never returns normally; its return type only lets callers write
    * `throw sneakyThrow(t)`.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
