package com.ws.wbem.jserver.services;

import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerEventService;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;
import com.ws.wbem.query.QueryParser;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;
import javax.xml.parsers.DocumentBuilderFactory;

import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLBuilderImpl;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CimXmlSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The indication service, an indication handler adapter. As the provider of CIM_IndicationFilter,
 * CIM_ListenerDestinationCIMXML and CIM_IndicationSubscription it keeps the subscriptions clients
 * make in the interop namespace in the repository (read as they are stored), and tells the
 * indication providers of a filter's FROM class and of its SourceInstance ISA class (and its
 * subclasses) when a subscription to it starts (authorizeFilter, then activateFilter) or ends
 * (deActivateFilter). As the event service it exports each delivered indication that a
 * subscription's filter selects (FROM class and WHERE clause) to the subscription's destination as
 * a CIM-XML ExportIndication over HTTP. As the indication manager of the TCP protocol endpoints it
 * raises their CIM_InstCreation, CIM_InstModification and CIM_InstDeletion indications.
 */
public class IndicationService extends GenericReadOnlyProvider
        implements JServerService, JServerEventService, IndicationManager
{
    private static final String FILTER = "CIM_IndicationFilter";

    private static final String SUBSCRIPTION = "CIM_IndicationSubscription";

    /** The indication classes of the IndicationTypes, in their order. */
    private static final String[] INSTANCE_INDICATIONS = {
        "CIM_InstCreation", "CIM_InstModification", "CIM_InstDeletion"
    };

    /** The number of subscriptions that keep each provider sub-filter active. */
    private static final Map<String, Integer> mActivations = new ConcurrentHashMap<>();

    private static final AtomicLong mMessageId = new AtomicLong();

    /** The SourceInstance ISA class of a life-cycle indication filter's query. */
    private static final Pattern SOURCE_ISA = Pattern.compile("\\bSourceInstance\\s+ISA\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Registers the service as the indication manager of the TCP protocol endpoints (so it has to
     * start after the protocol service) and activates the subscriptions kept from an earlier run.
     */
    @Override
    public void initialize(WBEMServer pServer, ProviderHandle pHandle, Logger pLogger)
            throws WBEMException
    {
        initialize(pHandle);
        ProtocolServiceService.getService().addIndicationFactory(
                JServerSettings.replaceSchemaClassName("WS_TCPProtocolEndpoint").toLowerCase(), this);
        for (CIMInstance subscription : subscriptions())
        {
            try
            {
                activate(subscription, true);
            }
            catch (WBEMException we)
            {
                mLogger.log(Level.WARNING, "Cannot activate subscription " + subscription.getObjectPath(), we);
            }
        }
    }

    @Override
    public void reset()
    {
    }

    /** A filter's query must be one the server can evaluate; a subscription's provider must accept it. */
    @Override
    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException
    {
        if (FILTER.equalsIgnoreCase(ci.getClassName()))
        {
            parse(ci);
        }
        CIMObjectPath op = mInternalProvider.createInstance(ci);
        if (SUBSCRIPTION.equalsIgnoreCase(ci.getClassName()))
        {
            try
            {
                activate(mInternalProvider.getInstance(op, null), true);
            }
            catch (WBEMException we)
            {
                mInternalProvider.deleteInstance(op);
                throw we;
            }
        }
        return op;
    }

    @Override
    public void deleteInstance(CIMObjectPath op) throws WBEMException
    {
        CIMInstance subscription = SUBSCRIPTION.equalsIgnoreCase(op.getObjectName())
                ? mInternalProvider.getInstance(op, null) : null;
        mInternalProvider.deleteInstance(op);
        if (null != subscription)
        {
            try
            {
                activate(subscription, false);
            }
            catch (WBEMException we)
            {
                // the subscription is gone whatever its provider answers
                mLogger.log(Level.WARNING, "Cannot deactivate subscription " + op, we);
            }
        }
    }

    /**
     * Exports the indication to the handlers of the given subscriptions, or of every subscription
     * whose filter selects it, trimmed to the filter's select list. A failing subscription is logged
     * and the others are still served.
     */
    @Override
    public void deliverEvent(CIMInstance indication, CIMInstance[] indicationSubscriptions)
    {
        try
        {
            for (CIMInstance subscription : null != indicationSubscriptions
                    ? Arrays.asList(indicationSubscriptions) : subscriptions())
            {
                try
                {
                    WBEMQuery query = select(reference(subscription, "Filter"), indication);
                    if (null != indicationSubscriptions || (null != query && query.testWhereClause(indication)))
                    {
                        export(reference(subscription, "Handler"),
                                null == query ? indication : query.applySelectList(indication));
                    }
                }
                catch (Exception e)
                {
                    mLogger.log(Level.WARNING, "Cannot deliver indication to " + subscription.getObjectPath(), e);
                }
            }
        }
        catch (WBEMException we)
        {
            mLogger.log(Level.WARNING, "Cannot read the indication subscriptions", we);
        }
    }

    /** Whether a subscription's filter selects the indication class of the type. */
    @Override
    public boolean hasActiveSubscriptions(IndicationType pType)
    {
        CIMInstance probe = new CIMInstance(interopPath(INSTANCE_INDICATIONS[pType.ordinal()]),
                new CIMProperty<?>[0]);
        try
        {
            for (CIMInstance subscription : subscriptions())
            {
                if (null != select(reference(subscription, "Filter"), probe))
                {
                    return true;
                }
            }
        }
        catch (WBEMException we)
        {
            mLogger.log(Level.WARNING, "Cannot read the indication subscriptions", we);
        }
        return false;
    }

    /** Delivers the indication of the type with the instance as SourceInstance (and PreviousInstance). */
    @Override
    public void deliverInstanceIndication(IndicationType pType, CIMInstance pSourceInstance,
            CIMInstance pPreviousInstance)
    {
        List<CIMProperty<?>> props = new ArrayList<>();
        props.add(new CIMProperty<CIMDateTime>("IndicationTime", CIMDataType.DATETIME_T,
                new CIMDateTimeAbsolute()));
        props.add(new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, pSourceInstance));
        if (null != pPreviousInstance)
        {
            props.add(new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T,
                    pPreviousInstance));
        }
        mHandle.deliverEvent(new CIMInstance(interopPath(INSTANCE_INDICATIONS[pType.ordinal()]),
                props.toArray(new CIMProperty<?>[props.size()])), null);
    }

    private static CIMObjectPath interopPath(String pClassName)
    {
        return new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), pClassName, null);
    }

    private static List<CIMInstance> subscriptions() throws WBEMException
    {
        List<CIMInstance> list = new ArrayList<>();
        mInternalProvider.enumerateInstances(interopPath(SUBSCRIPTION), null, null, null, false)
                .forEachRemaining(list::add);
        return list;
    }

    private static CIMInstance reference(CIMInstance pSubscription, String pRole) throws WBEMException
    {
        return mInternalProvider.getInstance((CIMObjectPath) pSubscription.getPropertyValue(pRole), null);
    }

    /** The namespace the filter's indications come from: its SourceNamespace, else its own. */
    private static String namespace(CIMInstance pFilter)
    {
        String ns = (String) pFilter.getPropertyValue("SourceNamespace");
        return null != ns ? ns : pFilter.getObjectPath().getNamespace();
    }

    /** The filter's query, which must be valid in its query language. */
    private static WBEMQuery parse(CIMInstance pFilter) throws WBEMException
    {
        String text = (String) pFilter.getPropertyValue("Query");
        WBEMQuery query;
        try
        {
            query = WBEMQueryLanguageFactory.getQuery((String) pFilter.getPropertyValue("QueryLanguage"));
        }
        catch (Exception e)
        {
            throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, e.getMessage());
        }
        if (!query.initialize(text))
        {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, "Invalid query: " + text);
        }
        return query;
    }

    /** The filter's query when its FROM class is the indication's class or a superclass of it, else null. */
    private static WBEMQuery select(CIMInstance pFilter, CIMInstance pIndication) throws WBEMException
    {
        WBEMQuery query = parse(pFilter);
        String ns = namespace(pFilter);
        return QueryParser.isa(new CIMObjectPath(null, null, null, ns, pIndication.getClassName(), null),
                query.getFromClassName(), ns) ? query : null;
    }

    /**
     * Tells the indication providers of the subscription's filter (see providers) that the
     * subscription starts or ends, each with whether it is the first or last one to use the filter's
     * query. A provider may refuse a starting subscription in authorizeFilter: it is then left out,
     * and the subscription is refused when every provider asked refused it.
     */
    private static void activate(CIMInstance pSubscription, boolean pStart) throws WBEMException
    {
        CIMInstance filter = reference(pSubscription, "Filter");
        CIMInstance handler = reference(pSubscription, "Handler");
        String[] queries = { (String) filter.getPropertyValue("Query") };
        String[] classNames = { parse(filter).getFromClassName() };
        WBEMException refusal = null;
        boolean accepted = false;
        for (Map.Entry<IndicationProvider, CIMObjectPath> entry : providers(filter, queries[0]).entrySet())
        {
            IndicationProvider provider = entry.getKey();
            CIMObjectPath[] classes = { entry.getValue() };
            String key = classes[0] + "\n" + queries[0];
            if (pStart)
            {
                try
                {
                    provider.authorizeFilter(filter, handler, pSubscription, queries, classes, classNames);
                }
                catch (WBEMException we)
                {
                    refusal = we;
                    continue;
                }
            }
            else if (!mActivations.containsKey(key))
            {
                continue;
            }
            accepted = true;
            Integer count = mActivations.merge(key, pStart ? 1 : -1, (a, b) -> a + b == 0 ? null : a + b);
            if (pStart)
            {
                provider.activateFilter(filter, queries, classes, classNames, new boolean[] { 1 == count });
            }
            else
            {
                provider.deActivateFilter(filter, queries, classes, classNames, new boolean[] { null == count });
            }
        }
        if (null != refusal && !accepted)
        {
            throw refusal;
        }
    }

    /**
     * The indication providers of the filter, each with the class it serves: that of its FROM class
     * and, for a life-cycle indication, those of its SourceInstance ISA class and the subclasses of
     * that class in the filter's source namespace.
     */
    private static Map<IndicationProvider, CIMObjectPath> providers(CIMInstance pFilter, String pQuery)
            throws WBEMException
    {
        String ns = namespace(pFilter);
        List<CIMObjectPath> classes = new ArrayList<>();
        classes.add(new CIMObjectPath(null, null, null, ns, parse(pFilter).getFromClassName(), null));
        Matcher isa = SOURCE_ISA.matcher(pQuery);
        if (isa.find())
        {
            CIMObjectPath source = new CIMObjectPath(null, null, null, ns, isa.group(1), null);
            classes.add(source);
            mInternalProvider.enumerateClassNames(source, true).forEachRemaining(
                    op -> classes.add(new CIMObjectPath(null, null, null, ns, op.getObjectName(), null)));
        }
        Map<IndicationProvider, CIMObjectPath> providers = new LinkedHashMap<>();
        for (CIMObjectPath op : classes)
        {
            IndicationProvider provider = mHandle.getIndicationProvider(op);
            if (null != provider)
            {
                providers.putIfAbsent(provider, op);
            }
        }
        return providers;
    }

    /** Posts the indication to the handler's Destination as a CIM-XML ExportIndication request. */
    private static void export(CIMInstance pHandler, CIMInstance pIndication) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element message = CIMXMLBuilderImpl.createMESSAGE(doc, CIMXMLBuilderImpl.createCIM(doc),
                String.valueOf(mMessageId.incrementAndGet()), "1.0");
        Element call = append(doc, append(doc, message, "SIMPLEEXPREQ"), "EXPMETHODCALL");
        call.setAttribute("NAME", "ExportIndication");
        Element param = append(doc, call, "EXPPARAMVALUE");
        param.setAttribute("NAME", "NewIndication");
        CIMXMLBuilderImpl.createINSTANCE(doc, param, pIndication);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        CimXmlSerializer.serialize(body, doc, false);

        HttpURLConnection connection = (HttpURLConnection) new URL(
                (String) pHandler.getPropertyValue("Destination")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        connection.setRequestProperty("CIMExport", "MethodRequest");
        connection.setRequestProperty("CIMExportMethod", "ExportIndication");
        try (OutputStream out = connection.getOutputStream())
        {
            body.writeTo(out);
        }
        int status = connection.getResponseCode();
        String error = connection.getHeaderField("CIMError");
        connection.disconnect();
        if (HttpURLConnection.HTTP_OK != status || null != error)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Listener answered " + status + " " + error);
        }
    }

    private static Element append(Document pDoc, Element pParent, String pName)
    {
        Element e = pDoc.createElement(pName);
        pParent.appendChild(e);
        return e;
    }
}
