package drarania.util.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/* Utility class to handle generic DNS services.
   Is based on the implementation of DNSQuery class.
*/


public class DNSService
{
  /**
   * All state is static, so every caller shares one server, socket and receive buffer.
   */
  private static InetAddress m_iaDNS = null;
  private static InetAddress m_iaAltDNS = null;
  private static Socket m_sockService = null;
  
  /**
   * 512 bytes is the size limit for a DNS message over UDP.
   */
  private static byte[] m_abReceive = new byte[ 512 ];  // Receive buffer for responses.
  private static int m_iQuerySerial = 0x1234;

  /**
   * Must run before PerformDNSQuery. If the socket cannot be created it stays null, and every
   * query then returns false.
   */
  public static void SetDNSAddress( InetAddress iaDNS, InetAddress iaDNSAlt )
  {
    m_iaDNS = iaDNS;
    m_iaAltDNS = iaDNSAlt;
    // a socket to an earlier address gives way to one to this address
    if ( m_sockService != null )
    {
      try
      {
        m_sockService.close();
      } catch ( IOException ioe )
      {
        System.err.println( "exception: " + ioe.getMessage() );
      }
    }
    // stream == false: this constructor creates a datagram socket.
    try
    {
      m_sockService = new Socket( m_iaDNS, DNS_SOCKET, false );
    } catch ( IOException ioe )
    {
      System.err.println( "exception: " + ioe.getMessage() );
      m_sockService = null;
    }
  }

  /**
   * Read only when SetDNSAddress creates the socket, so a change applies from the next call.
   */
  public static int DNS_SOCKET = 53;

  /**
   * Returns false with no server, no query, no socket, a failed write or read, or no reply after
   * about ten seconds.
   */
  public static boolean PerformDNSQuery( DNSQuery dns )
  {
	
    if ( m_iaDNS == null )
      return false;
    if ( dns == null )
      return false;
    if ( m_sockService == null )
      return false;

    // Send query on socket.
    ByteArrayOutputStream bas = new ByteArrayOutputStream();

    // Serializing first sends the whole query in a single write.
    dns.WriteQuery( bas );

    try
    {
      m_sockService.getOutputStream().write( bas.toByteArray() );
    } catch (IOException ioe)
    {
      return false;
    }
    // Get answer.
    try
    {
      BufferedInputStream bis = new BufferedInputStream( m_sockService.getInputStream(), 512 );
	  
	  // Five tries 2000 ms apart wait up to 10 s before the final check.
	  int cRetry = 5;
      int cbAvail = 0;
      
      // Wait for the response: up to five tries, two seconds apart.
      while ( cRetry-- > 0 )
        if ( ( cbAvail = bis.available() ) > 0 )
          break;
        else
		{
		  try
		  {
            Thread.sleep( 2000 );
          } catch ( InterruptedException ie )
          {
            System.err.println( "exception: " + ie.getMessage() );
          }
        }

      // Get the record; it may have come during the last sleep.
      if ( cbAvail <= 0 && ( cbAvail = bis.available() ) <= 0 )
        return false;
      // The receive buffer is reused, so the next query overwrites this reply.
      int cbRead = bis.read( m_abReceive, 0, cbAvail );

      // The serial advances whether or not a reply was read.
      m_iQuerySerial++;
      if ( cbRead <= 0 )
        return false;
      dns.ReadQuery( m_abReceive, cbRead );
    } catch (IOException ioe)
    {
      return false;
    }
	return true;
  }
}
