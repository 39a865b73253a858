/*
 * Base for small TCP servers that listen on one or more ports and pass each accepted connection to
 * a subclass on its own thread. The constructors bind every port up front and register one
 * RestartChecker with RestartManager. start runs this object on a daemon thread, which starts a
 * daemon listener for each additional port, waits for them, and then serves the first port itself;
 * start returns once that listener is up. Subclasses override process, or processWithFuture when
 * work finishes later, and the socket is closed and the in-flight count lowered when the work
 * ends.
 */
package com.fenvaza.util;

import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public abstract class SimpleEmbeddedServer implements Runnable
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	public final static String MARKED_4_RESTART = "Marked4Restart";
	private final static byte[] MARKED_4_RESTART_bytes = MARKED_4_RESTART.getBytes();
	
	private RestartChecker restartChecker;
	
	
	private ServerSocket firstServerSocket;
	/**
	 * Maps each bound socket to the thread that serves it. serve fills in the thread so that
	 * prepare4Restart can interrupt it.
	 */
	private HashMap<ServerSocket, ObjectHolder<Thread>> serverSocketAndHandlingThread = new HashMap<ServerSocket, ObjectHolder<Thread>>();
	
	private long totalServeCount;
	private int processingCount;
	private boolean marked4Restart;
	private long lastProcessingTime;
	
	/**
	 * Counted down only by the first port's listener, and start waits on it.
	 */
	private CountDownLatch mainStartedLatch = new CountDownLatch(1); 
	
	public SimpleEmbeddedServer(String configName4Port, int defaultPort) throws IOException
	{
		// The main port comes from config, falling back to defaultPort. A value such as
		// "8081,8082" under "<name>.additional.ports" binds two more ports, and empty entries are
		// skipped.
		addPort(PCNGConfig.getInstance().getConfigAsInt(configName4Port, defaultPort));
		
		String additionalPorts = PCNGConfig.getInstance().getConfig(configName4Port + ".additional.ports");
		if (!StringUtil.getInstance().isEmpty(additionalPorts))
		{
			logger.warn("Will attempt to list to more ports: |" + additionalPorts + "|");
			for (String p : additionalPorts.split(","))
			{
				if (!StringUtil.getInstance().isEmpty(p))
				{
					logger.warn("Listen to more port on " + p);
					addPort(Integer.parseInt(p));
				}
			}
		}
	}
	
	public SimpleEmbeddedServer(int port) throws IOException
	{
		addPort(port);
	}
	
	private void addPort(int port) throws IOException
	{
		// One checker is created per server, however many ports it binds.
		if (restartChecker == null)
		{
			restartChecker = new RestartChecker()
			{
				@Override
				public String getName() { return null; }
				
				@Override
				public void prepare4Restart()
				{
					// Sets the flag before interrupting the listeners, so connections accepted
					// afterwards get the restart reply.
					marked4Restart = true;
					
					for (ObjectHolder<Thread> oh : serverSocketAndHandlingThread.values())
					{
						if (oh.value != null)
						{
							try
							{
								oh.value.interrupt();
							}
							catch (Exception ignored) {}
						}
					}
				}
				
				@Override
				public void onEverythingReady2Restart()
				{
					
				}
				
				@Override
				public String getNonRestartableReason() throws Exception
				{
					// Restart is refused while any request is in flight, or within 60 s of the
					// last one started. A request 45000 ms ago gives "Last Post was too close
					// (45000ms)".
					if (processingCount > 0)
					{
						return "Still processing " + processingCount +  " upload";
					}
					else
					{
						long age = System.currentTimeMillis() - lastProcessingTime;
						if (age < 60000)
						{
							return "Last Post was too close (" + age + "ms). Need at least 1 min";
						}
						else
						{
							return null;
						}
					}
				}
			};
			
			RestartManager.getInstance().add(restartChecker);
		}
		
		// Binding here means a port conflict throws IOException from the constructor.
		ServerSocket ss = new ServerSocket(port);
		serverSocketAndHandlingThread.put(ss, new ObjectHolder<Thread>());
		if (firstServerSocket == null) firstServerSocket = ss;
	}
	
	public int getServicePort()
	{
		// Always reports the first bound port, even when others were added.
		return firstServerSocket.getLocalPort();
	}

	/**
	 * The default processes synchronously and returns null, which makes the caller close the
	 * socket right away.
	 */
	protected FutureTask processWithFuture(CloseHelper closer, Socket s) throws Exception
	{
		process(closer, s);
		return null;
	}
	
	protected void process(CloseHelper closer, Socket s) throws Exception { }
	
	public void start() throws Exception
	{
		Thread th = new Thread(this);
		th.setName(getClass().getName() + "-port-" + getServicePort());
		th.setDaemon(true);
		th.start();
		
		mainStartedLatch.await();
	}

	@Override
	public final void run()
	{
		ArrayList<CountDownLatch> latches = new ArrayList<CountDownLatch>();
		for (final ServerSocket ss : serverSocketAndHandlingThread.keySet())
		{
			// The first socket is skipped here because this thread serves it last, after the
			// others have started.
			if (ss == firstServerSocket) continue;

			CountDownLatch startedLatch = new CountDownLatch(1);
			latches.add(startedLatch);
			
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					serve(ss, startedLatch);
				}
			});
			
			th.setName(getClass().getName() + "-port-" + ss.getLocalPort());
			th.setDaemon(true);
			th.start();
		}
		
		for (CountDownLatch latch : latches)
		{
			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupted wait is printed, and the loop moves on to the next latch.
				e.printStackTrace();
			}
		}
			
		serve(firstServerSocket, mainStartedLatch);
	}
	
	private void serve(final ServerSocket serverSocket, CountDownLatch startedLatch) 
	{
		try
		{
			logger.warn(getClass().getSimpleName() + " is ready to process connection at port " + getServicePort());
			// The thread is recorded before the latch is released, so an interrupt sent after
			// start returns can reach it.
			serverSocketAndHandlingThread.get(serverSocket).value = Thread.currentThread();
			String namebase = getClass().getName() + "Handler-";
			startedLatch.countDown();
			while (true)
			{
				final Socket s = serverSocket.accept();
				
				// Also used to number the handler thread's name.
				totalServeCount++;
				
				Thread th = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						final CloseHelper closer = new CloseHelper();
						FutureTask future = null;
						
						// Incremented before any work, so getNonRestartableReason sees the request
						// at once.
						synchronized (SimpleEmbeddedServer.this)
						{
							processingCount++;
						}
						
						try
						{
							closer.add(s);
							
							// The request is answered with the restart marker and not processed,
							// and lastProcessingTime is left unchanged.
							if (marked4Restart)
							{
								logger.warn("Received a request while already marked for restart. client=" + s.getRemoteSocketAddress());
								OutputStream out = s.getOutputStream();
								closer.add(out);
								OutputStreamWriter osw= new OutputStreamWriter(out);
								closer.add(osw);
								osw.write(MARKED_4_RESTART + ". Try later\n");
							}
							else
							{
								logger.debug("Processing request from " + s.getInetAddress() + ":" + s.getPort());
								lastProcessingTime = System.currentTimeMillis();
								
								future = processWithFuture(closer, s);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							// With a future, closing and the end of the count wait for its completion.
							// Otherwise both happen here, also after an exception.
							if (future != null)
							{
								//close once the future completes
								try
								{
									// The callback closes the socket and lowers the count when the
									// future completes.
									future.addFuture(new CallBack2<Boolean>() {
										@Override
										public void onCallBack(Boolean src) throws Exception 
										{
											closer.close();
											synchronized (SimpleEmbeddedServer.this)
											{
												processingCount--;
											}
										}
									});
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								closer.close();
								synchronized (SimpleEmbeddedServer.this)
								{
									processingCount--;
								}
							}
						}
					}
				}, namebase + totalServeCount);
				th.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * after stopped listening, still in process...
	 * @return
	 */
	public boolean isMarked4Restart(){
		return marked4Restart;
	}
	
	public static boolean isMarked4RestartResult(byte[] buf, int off, int count)
	{
		// True only if the bytes from off start with MARKED_4_RESTART. A count of 3 gives false
		// before any byte is compared.
		if (count < MARKED_4_RESTART_bytes.length) return false;
		
		for (int i=0; i<MARKED_4_RESTART_bytes.length; i++)
		{
			if (buf[off+i] != MARKED_4_RESTART_bytes[i]) return false;
		}
		
		return true;
	}
}
