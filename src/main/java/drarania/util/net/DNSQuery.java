package drarania.util.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*    This class represents a DNS query, as laid
   out in RFCs 1034 and 1035.
   Handles multiple query answers, and MX records with their
   preference value.
*/
public class DNSQuery
{
  // Bit masks for a DNS query message.
  private static final int
    MAX_LABEL = 128,        // Size of the label buffer.
    QR_MASK = 0x8000,       // Indicates a query (0 = query, 1 = response).
      QR_SHIFT = 0,         // Amount to shift to get a zero or one.
    OPCODE_MASK = 0x7800,   // 0 = standard q, 1 = inverse q, 2 = server status, other values reserved.
    AA_MASK = 0x0400,       // Authoritative answer (response only).
    TC_MASK = 0x0200,       // Indicates the message was truncated.
    RD_MASK = 0x0100,       // Client asks the server to recurse if this is set.
    RA_MASK = 0x0080,       // Indicates server supports query recursion.
    ZERO_MASK = 0x0070,     // Reserved for later.
    RCODE_MASK = 0x000F;    // Response code, as follows:
                            // 0 = no error.
                            // 1 = format error: didn't understand query.
                            // 2 = problem on server side.
                            // 3 = name in query doesn't exist.
                            // 4 = operation not supported by server.
                            // 5 = server refuses to perform operation for policy reasons.
                            // 6-15 reserved for later use.

  // Known DNS record types.
  public static final int TYPE_A = 1;        // Host address.
  public static final int TYPE_NS = 2;       // Authoritive name server.
  public static final int TYPE_MD = 3;       // Mail destination (obsolete - use MX).
  public static final int TYPE_MF = 4;       // Mail forwarder (obs - use MX).
  public static final int TYPE_CNAME = 5;    // Canonical name for an alias.
  public static final int TYPE_SOA = 6;      // Start of zone authority.
  public static final int TYPE_MB = 7;       // Mailbox domain name (exp.).
  public static final int TYPE_MG = 8;       // Mail group member (exp.).
  public static final int TYPE_MR = 9;       // Mail rename domain name (exp.).
  public static final int TYPE_NULL = 10;    // Null RR (.exp).
  public static final int TYPE_WKS = 11;     // Well known service description.
  public static final int TYPE_PTR = 12;     // Domain name pointer.
  public static final int TYPE_HINFO = 13;   // Host info.
  public static final int TYPE_MINFO = 14;   // Mailbox or mail list info (exp.).
  public static final int TYPE_MX = 15;      // Mail exchange.
  public static final int TYPE_AXFR = 252;   // Xfer of entire zone.
  public static final int TYPE_ANY = 255;    // Any type.

  // Query classes.
  public static final byte CLASS_INTERNET = 1; // Internet.

  // State/stream specific items.
  public int m_idQuery = 0x0101;             // Query identifier.
  
	// Opcode values, already shifted into flag position.
    public static final int OP_NORM_QRY = 0;
    public static final int OP_INVERSE_QRY = 0x0800;
    public static final int OP_SERVER_STAT = 0x1000;
    public int m_iOpCode = OP_NORM_QRY;
    public boolean m_fQueryResult = false;
    public boolean m_fAuthAns = false;
    public boolean m_fTruncated = false;
    public boolean m_fRecurse = true;        // Ask the server to recurse.
    public boolean m_fRecursionAvail = false;// Set from the response: server supports recursion.

    private int m_iQryType = TYPE_A;
    private int m_iQryClass = CLASS_INTERNET;
    private String m_strQryName = null;      // Domain name or other value matching requested type.

  // Response specific items.
  public int m_iRCode = RCODE_SUCCESS;     // For response messages, flags the result.
  public static final int RCODE_SUCCESS = 0;
  public static final int RCODE_NAME_ERROR = 3;
  // Counters for items in query answer array.
  public int m_cQuestions = 1;
  public int m_cAnswerRRs = 0;
  public int m_cAuthRRs = 0;
  public int m_cInfoRRs = 0;

  public DNSResourceRecord m_arrAns[];
  DNSResourceRecord m_arrAuth[];
  DNSResourceRecord m_arrInfo[];

  public DNSQuery()
  {
  }

  // Readable names for types and classes.
  public static String GetTypeDesc( int iType )
  {
    String str = null;

    switch ( iType )
    {
      case TYPE_A:
        str = new String( "TYPE_A" );
        break;
	  case TYPE_NS:
        str = new String( "TYPE_NS" );
		break;
	  case TYPE_CNAME:
        str = new String( "TYPE_CNAME" );
		break;
	  case TYPE_SOA:
        str = new String( "TYPE_SOA" );
		break;
	  case TYPE_PTR:
        str = new String( "TYPE_PTR" );
		break;
	  case TYPE_HINFO:
        str = new String( "TYPE_HINFO" );
		break;
	  case TYPE_MX:
        str = new String( "TYPE_MX" );
		break;
	  case TYPE_AXFR:
        str = new String( "TYPE_AXFR" );
		break;
	  case TYPE_ANY:
        str = new String( "TYPE_ANY" );
		break;
	  default:
	    str = new String( Integer.toString( iType ) );
		break;
	}
	return str;
  }

  public static String GetClassDesc( int iClass )
  {
    String str = null;

    switch ( iClass )
	{
	  case CLASS_INTERNET:
	    str = new String( "CLASS_INTERNET" );
		break;
	  default:
	    str = new String();
		break;
	}
	return str;
  }

  private int BuildFlags()
  {
    int iFlags = 0;
    
    iFlags |= m_iOpCode;
    if ( m_fRecurse )
      iFlags |= RD_MASK;
    
    return iFlags;
  }

  private boolean SetFlags( int iFlags )
  {
    m_fQueryResult = ( iFlags & QR_MASK ) == QR_MASK;
    m_fAuthAns = ( iFlags & AA_MASK ) == AA_MASK;
    m_fTruncated = ( iFlags & TC_MASK ) == TC_MASK;
    m_fRecurse = ( iFlags & RD_MASK ) == RD_MASK;
    m_fRecursionAvail = ( iFlags & RA_MASK ) == RA_MASK;
    m_iRCode = ( iFlags & RCODE_MASK );
    if ( m_iRCode == RCODE_SUCCESS )
      return true;
    return false;  
  }

  public boolean SetQuery( int iType, int iClass, String strName )
  {
    // Query name is a dotted domain name.
    m_iQryType = iType;
    m_iQryClass = iClass;
    m_cQuestions = 1;
    m_strQryName = new String( strName );
    return true;
  }

  public DNSQuery( int iType, int iClass, String strName )
  {
    SetQuery( iType, iClass, strName );
  }

  // Writes the name as length-prefixed labels, ending with a zero byte.
  private boolean WriteFQDN( DataOutputStream dos, String strName )
  {
    try
    {
      int iPos = 0, iSep = 0;

  	  while( ( iSep = strName.indexOf( '.', iPos ) ) >= 0 )
  	  {
  	    dos.writeByte( (byte)( iSep - iPos ) );
  	    dos.writeBytes( strName.substring( iPos, iSep ) );
  	    iPos = iSep + 1;
  	  }
  	  if ( iPos < strName.length() )
  	  {
  	    dos.writeByte( (byte)( strName.length() - iPos ) );
  	    dos.writeBytes( strName.substring( iPos ) );
  	  }
  	  dos.writeByte( 0 );
    } catch ( IOException ioe )
    {
      return false;
    }
    return true;
  }

  // Reads a domain name from the stream; compression pointers are resolved against abData.
  public static String ReadLabelList( DataInputStream dis, byte[] abData )
  {
    byte [] mass = new byte[ MAX_LABEL ];
	String str = new String();
	String strNext = new String();

	try
	{
      int cb = 0;
      int iReadOff = 0;

	  while( ( cb = dis.readUnsignedByte() ) > 0 )  // NTBS of value/length pairs, or back jump with 0xc0xx offset.
	  {
	    if ( ( cb & 0xc0 ) == 0xc0 )
	    {
            // The offset is from the start of the message.
            iReadOff = ( cb & ~0xc0 ) << 8;
	        cb = dis.readUnsignedByte();
            iReadOff += cb;
	        while( iReadOff < abData.length )
			{
			  if ( ( cb = abData[ iReadOff++ ] ) > 0 )
			  {
			    if ( ( cb & 0xc0 ) == 0xc0 )  // Further compression is not followed.
				  break;
                strNext = new String( abData, 0, iReadOff, cb );
				if ( str.length() > 0 )
					str += "." + strNext;
				else
					str = strNext;
				iReadOff += cb;
			  }
			  else
			    break;
			}
			break;  // A compression pointer ends the name.
		} else
		{
            byte[] abNext = new byte[ cb ];

            if ( dis.read( abNext ) < cb )
	          return new String();
            strNext = new String( abNext, 0, 0, cb ); 
			if ( str.length() > 0 )
				str += "." + strNext;
			else
			    str = strNext;
	    }
	  }
	} catch ( IOException ioe )
	{
		System.err.println( "exception: " + ioe.getMessage() );
	}
    return str;
  }

  public boolean WriteQuery( OutputStream os )
  {
    try
    {
      if ( m_strQryName == null )
        return false;
	  
      DataOutputStream dos = new DataOutputStream( os );

      dos.writeShort( m_idQuery );
      dos.writeShort( BuildFlags() );
	  dos.writeShort( 1 );  // Number of questions in this packet.
      dos.writeShort( 0 );
      dos.writeShort( 0 );
      dos.writeShort( 0 );
      // Question name.
      WriteFQDN( dos, m_strQryName );
      dos.writeShort( m_iQryType );
      dos.writeShort( m_iQryClass );
    } catch ( IOException ioe )
      {
        return false;
      }
    return true;
  }

  private void SortRRs( DNSResourceRecord arr[], boolean fDescending )
  {
    if ( arr == null || arr.length < 2 )
	  return;

	int i;
	boolean fSwap = false, fSwapped;

	// Simple bubble sort; record lists are short.
	while( true )
	{
	  fSwapped = false;
	  for ( i = 0; i < ( arr.length - 1 ); i++ )
      {
	    fSwap = false;

	    if ( arr[ i + 1 ].m_iType < arr[ i ].m_iType )
	      fSwap = true;
	    else
	    {
	      if ( arr[ i + 1 ].m_iType == arr[ i ].m_iType )
	      {
	        // Equal types: MX records are ordered by preference.
	        switch( arr[ i ].m_iType )
	        {
	          case TYPE_MX:
	            fSwap = arr[ i + 1 ].m_lData < arr[ i ].m_lData;
		        break;
	        }
	      }
	    }
        if ( fSwap = ( fSwap ^ fDescending ) )
	    {
	      DNSResourceRecord rrSwap = arr[ i ];
	      arr[ i ] = arr[ i + 1 ];
		  arr[ i + 1 ] = rrSwap;
		  fSwapped = true;
	    }
      }
	  if ( !fSwapped )
	    break;
	}
  }

  public boolean ReadQuery( byte[] abData, int cbData )
  {
    try
    {
      ByteArrayInputStream is = new ByteArrayInputStream( abData, 0, cbData );
	  DataInputStream dis = new DataInputStream( is );

      m_idQuery = dis.readShort();
      if ( !SetFlags( dis.readShort() ) )  // Non-zero response code.
	    return false;
	  // Only the first question is read.
	  m_cQuestions = dis.readShort();

	  // Response fields: sizes of actual answer lists.
	  m_cAnswerRRs = dis.readShort();
      m_cAuthRRs = dis.readShort();
	  m_cInfoRRs = dis.readShort();

      m_strQryName = ReadLabelList(dis, abData);
	  m_iQryType = dis.readShort();
	  m_iQryClass = dis.readShort();

      // Fill array of answers.
      m_arrAns = new DNSResourceRecord[ m_cAnswerRRs ];
      for( int i = 0; i < m_cAnswerRRs; i++ )
	  {
        m_arrAns[ i ] = new DNSResourceRecord();
        if ( !m_arrAns[ i ].readRecord( dis, abData ) )
	        return false;
      }
	  // Sort by record type, then MX preference.
	  SortRRs( m_arrAns, false );

      if ( m_cAuthRRs > 0 )
	  {
        m_arrAuth = new DNSResourceRecord[ m_cAuthRRs ];
        for( int i = 0; i < m_cAuthRRs; i++ )
	    {
          m_arrAuth[ i ] = new DNSResourceRecord();
          if ( !m_arrAuth[ i ].readRecord( dis, abData ) )
	        return false;
        }
	    SortRRs( m_arrAuth, false );
	  }
      else
	    m_arrAuth = null;

      if ( m_cInfoRRs > 0 )
	  {
        m_arrInfo = new DNSResourceRecord[ m_cInfoRRs ];
        for( int i = 0; i < m_cInfoRRs; i++ )
	    {
          m_arrInfo[ i ] = new DNSResourceRecord();
          if ( !m_arrInfo[ i ].readRecord( dis, abData ) )
	        return false;
        }
	    SortRRs( m_arrInfo, false );
	  }
      else
	    m_arrInfo = null;
    }
	catch ( IOException ioe )
    {
      System.err.println( "exception: " + ioe.getMessage() );
      return false;
    }
    return true;
  }
}
