package com.weldero.search.grid.updatedistributor;

import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.FieldDefn;
import com.weldero.server.ServerController;
import com.weldero.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Object responsible for handling admin port connections to the "Update
 * Distributor"
 */
public class AdminPortServer
        extends com.weldero.server.AdminPortServer
        implements GridConstants
{

    /** Construct the admin port server.
     *
     * @param cntrl
     *            parent controller.
     * @param port
     *            to bind to.
     * @param maxConnects
     *            maximum connections.
     */
    public AdminPortServer(ServerController cntrl, int port, int maxConnects)
            throws IOException
    {

        super(cntrl, port, maxConnects);
        setName("AdminPortServer");
    }

    public Thread getThread(int threadNo, Socket s, ServerController cntrl)
    {
        Thread apt = new AdminPortServer.AdminPortThread(threadNo, s, cntrl);
        apt.setName("AdminPortThread(" + threadNo + ")");
        return apt;
    }

    /** Thread responsible for handling admin port connections. */
    public class AdminPortThread
            extends com.weldero.server.AdminPortServer.AdminPortThread
    {

        /** parent controller */
        public UpdateDistributor fUpDist;

        /**
         * Construct an <code>AdminPortThread</code>.
         *
         * @param threadNo
         *            the thread number.
         * @param s
         *            the connection socket.
         * @param cntrl
         *            the parent controller.
         */
        public AdminPortThread(int threadNo, Socket s, ServerController cntrl)
        {

            super(threadNo, s, cntrl);

            fUpDist = (UpdateDistributor) cntrl;

            // register common handlers
            //
            registerHandler(new AdminPortThread.AddRegionsOrFieldsRequest());
            registerHandler(new AdminPortThread.RunSearchAgentsRequest());
            registerHandler(new AdminPortThread.RunSearchAgentRequest());
        }

        /** handler for adding regions or fields */
        public class AddRegionsOrFieldsRequest
                extends com.weldero.server.AdminPortServer.AdminPortThread.RequestHandler
        {

            /** construct an <code>AddRegionsOrFieldsRequest</code>. */
            public AddRegionsOrFieldsRequest()
            {

                super("addRegionsOrFields");
            }

            /** process an add regions or fields request */
            public void processRequest()
            {

                ArrayList fieldsOrRegions = new ArrayList();

                try
                {

                    String data;
                    while ((data = in.readLine()) != null && !data.equals(""))
                    {
                        FieldDefn fieldDefn = FieldDefn.create(data);
                        if (fieldDefn != null)
                        {
                            fieldsOrRegions.add(fieldDefn);
                        }

                    }
                    if (data == null)
                    {
                        throw new IOException("Unexpected end of stream");
                    }

                } catch (IOException e)
                {

                    Log.log.write("Aborted " + fCommand + " command",
                            4);
                    ack = false;
                    writeAckNack();
                    return;
                }

                performUpdate(fieldsOrRegions);

                // send ack
                //
                ack = true;
                writeAckNack();
            }

            /** perform the update */
            protected void performUpdate(List fieldsOrRegions)
            {
                Log.log.write("Received: " + fCommand + ".", 4);

                // add update command to command queue
                //
                fUpDist.fCmdQueue.addWithNotify(new UpDistCommand.AddFields(
                        fUpDist, fieldsOrRegions));
            }

        }

        /** handler for running all search agents */
        public class RunSearchAgentsRequest
                extends com.weldero.server.AdminPortServer.AdminPortThread.RequestHandler
        {

            /** construct a <code>RunSearchAgentsRequest</code>. */
            public RunSearchAgentsRequest()
            {

                super("runSearchAgents");
            }

            /** process a run all search agents request */
            public void processRequest()
            {
                Log.log.write("Received: " + fCommand + ".", 4);

                // add update command to command queue
                //
                fUpDist.fCmdQueue.addWithNotify(new UpDistCommand.RunSearchAgents(
                        fUpDist));

                // send ack
                //
                ack = true;
                writeAckNack();
            }

        }

        /** handler for running named search agent(s) */
        public class RunSearchAgentRequest
                extends com.weldero.server.AdminPortServer.AdminPortThread.RequestHandler
        {

            /** construct a <code>RunSearchAgentRequest</code>. */
            public RunSearchAgentRequest()
            {

                super("runSearchAgent");
            }

            /** process a run search agent(s) request */
            public void processRequest()
            {

                ArrayList lines = new ArrayList();

                // Read search agent names, one per line, up to an empty line
                //
                try
                {

                    String data;
                    while ((data = in.readLine()) != null && !data.equals(""))
                    {
                        lines.add(data);
                    }
                } catch (IOException e)
                {

                    Log.log.write("Aborted " + fCommand + " command",
                            4);
                    ack = false;
                    writeAckNack();
                    return;
                }

                Log.log.write("Received: " + fCommand + ".", 4);

                // Queue the command(s) up for execution
                //
                for (Iterator iter = lines.iterator(); iter.hasNext();)
                {
                    String line = (String) iter.next();
                    processRequest(line);
                }

                // send ack
                //
                ack = true;
                writeAckNack();

            }

            /** process search agent */
            public void processRequest(String saName)
            {

                // add update command to command queue
                //
                fUpDist.fCmdQueue.addWithNotify(new UpDistCommand.RunSearchAgents(
                        fUpDist, saName));

            }

        }

    }

}
