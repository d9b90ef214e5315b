package drarania.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * One resource record read from a DNS response; which data fields hold values depends on m_iType.
 */
public class DNSResourceRecord
{
  // Any RR type can be read, but only a small handful of RR types are decoded.
  public String m_strDomainName;
  public int m_iType;
  public int m_iClass;
  public Date m_dtExpire = new Date();
  public int m_cbData;
  // Raw RDATA for types that are not decoded.
  public byte[] m_abData = null;
  // Numerous types of data can be returned.  Many of the columns are never used.
  public long m_lData;
  public long m_lData1;
  public long m_lData2;
  public long m_lData3;
  public long m_lData4;
  public long m_lData5;
  public String m_strData;
  public String m_strData1;

  /**
   * Reads the fields in wire order. Returns false on an I/O error, and fields read before the
   * error keep their new values.
   */
  public boolean readRecord( DataInputStream dis, byte[] abData )
  {
    try
    {
	  m_strDomainName = DNSQuery.ReadLabelList( dis, abData );
	  m_iType = dis.readShort();
	  m_iClass = dis.readShort();
      // Time argument is in seconds.
      long lSecondsToLive = dis.readInt();
      Date dtNow = new Date();
      // For example, a TTL of 3600 gives an expiry 3,600,000 ms after the current time.
      m_dtExpire.setTime( ( dtNow.getTime() + ( lSecondsToLive * 1000 ) ) );
	  // Length of RDATA record.
      m_cbData = dis.readShort();
	  // Translate the available data per type.
	  // Default action: just read the data into a byte array.
	  m_abData = null;
	  // Decoded types never skip by m_cbData, so each case must read exactly its RDATA bytes,
	  // since the next record starts where this one stops.
	  switch( m_iType )
	  {
        // CNAME, MD, MF, NS, MB, MG, MR, PTR: all contain a domain name.
		case DNSQuery.TYPE_CNAME:      // Canonical name for an alias.
		case DNSQuery.TYPE_MD:         // Obsolete.
		case DNSQuery.TYPE_MF:         // Obsolete.
		case DNSQuery.TYPE_NS:	
		case DNSQuery.TYPE_MB:
		case DNSQuery.TYPE_MG:
		case DNSQuery.TYPE_MR:
        case DNSQuery.TYPE_PTR:	     // Pointer to another part of name space.	
		    m_strData = DNSQuery.ReadLabelList( dis, abData );
          break;
        case DNSQuery.TYPE_SOA:            // 6: Start of authority.
		  // Two names followed by the numeric fields.
		    m_strData = DNSQuery.ReadLabelList( dis, abData );
		    m_strData1 = DNSQuery.ReadLabelList( dis, abData );
		  // SERIAL, REFRESH, RETRY, EXPIRE and MINIMUM: unsigned 32-bit each.
		  m_lData = dis.readInt() & 0xffffffffL;
		  m_lData1 = dis.readInt() & 0xffffffffL;
		  m_lData2 = dis.readInt() & 0xffffffffL;
		  m_lData3 = dis.readInt() & 0xffffffffL;
		  m_lData4 = dis.readInt() & 0xffffffffL;
		  break;
		case DNSQuery.TYPE_MX:
		  m_lData = dis.readShort();   // MX priority (preference value).
          // Then the mail server name.
		    m_strData = DNSQuery.ReadLabelList( dis, abData );
		  break;
		case DNSQuery.TYPE_A:   // A: IP host address.
		  // 32-bit address, sign-extended into a long.
		  m_lData = dis.readInt();
		  break;
		case DNSQuery.TYPE_HINFO:    // Host info: CPU and O/S used.
		  // Two character-strings, each a length byte and its characters.
		  byte[] abCpu = new byte[ dis.readUnsignedByte() ];
		  dis.readFully( abCpu );
		  // Bytes are turned into text with the platform default charset.
		  m_strData = new String( abCpu );
		  byte[] abOs = new byte[ dis.readUnsignedByte() ];
		  dis.readFully( abOs );
		  m_strData1 = new String( abOs );
		  break;
        case DNSQuery.TYPE_MINFO:
		  // Two names.
		    m_strData = DNSQuery.ReadLabelList( dis, abData );
		    m_strData1 = DNSQuery.ReadLabelList( dis, abData );
		  break;
		default:
		  m_abData = new byte[ m_cbData ];
		  dis.read( m_abData );
		  break;
	  }
    } catch ( IOException ioe )
    {
      System.err.println( "exception: " + ioe.getMessage() );
      return false;
    }
	return true;
  }

    // Shortcuts for MX records.
    public String getMXServer()
    {
        if ( m_iType != DNSQuery.TYPE_MX )
            return new String();
        // Returns -1 for any record that is not MX.
        return new String( m_strData );
    }
    
    public int getMXPref()
    {
        if ( m_iType != DNSQuery.TYPE_MX )
            return -1;
        return (int)m_lData;
    }

  public void dumpRecord( PrintStream ps )
  {
    ps.println( "Domain: " + m_strDomainName );
	ps.println( "Type: " + DNSQuery.GetTypeDesc( m_iType ) );
	ps.println( "Class: " + DNSQuery.GetClassDesc( m_iClass ) );
	ps.println( "Expires: " + m_dtExpire.toString() );

	switch( m_iType )
	{
	  case DNSQuery.TYPE_CNAME:      // Canonical name for an alias.
      case DNSQuery.TYPE_MD:       // Obsolete.
      case DNSQuery.TYPE_MF:
      case DNSQuery.TYPE_NS:
      case DNSQuery.TYPE_MB:
      case DNSQuery.TYPE_MG:
      case DNSQuery.TYPE_MR:
      case DNSQuery.TYPE_PTR:              // Pointer to another part of name space.
	    ps.println( "Domain: " + m_strData );
		break;
      case DNSQuery.TYPE_SOA:            // Start of authority.
		ps.println( "MNAME: "+ m_strData );
		ps.println( "RNAME: "+ m_strData1 );
	    ps.println( "SERIAL: "+ Long.toString( m_lData ) );
	    ps.println( "REFRESH: "+ Long.toString( m_lData1 ) );
        ps.println( "RETRY: "+ Long.toString( m_lData2 ) );
        ps.println( "EXPIRE: "+ Long.toString( m_lData3 ) );
		ps.println( "MINIMUM: "+ Long.toString( m_lData4 ) );
		break;
	  case DNSQuery.TYPE_MX:
		ps.println( "MX Server: "+m_strData );
		ps.println( "MX Pref: "+Long.toString( m_lData ) );
		break;
	  case DNSQuery.TYPE_A:   // A: IP host address.
		ps.println( "IP Address: " + Long.toHexString( m_lData ) );
		break;
	  case DNSQuery.TYPE_HINFO:    // Host info: CPU and O/S used.
		ps.println( "CPU: " + m_strData );
        ps.println( "OS: " + m_strData1 );
		break;
	  case DNSQuery.TYPE_MINFO:
		ps.println( "RMAILBX: " + m_strData );
		ps.println( "EMAILBX: " + m_strData1 );
		break;
	  default:
		// m_abData is set only when readRecord took its default branch.
		ps.println( "Data: " + new String( m_abData ) );
		dumpBytes( ps, m_abData );
		break;
	}
  }

  /**
   * Prints each byte as two hex digits and a space. The first line holds bytes 0 to 8, then 8 per
   * line, and the last byte ends a line.
   */
  private void dumpBytes( PrintStream ps, byte[] ab )
  {
    String strTemp;

    for( int i = 0; i < ab.length; i++ )
    {
      // The mask gives 0 to 255, so byte -1 prints as "ff", not "ffffffff".
      strTemp = Integer.toHexString( ab[ i ] & 0xff );
      // Pads to two digits, so 0x0a prints as "0a", not "a".
      if ( strTemp.length() < 2 )
        strTemp = "0" + strTemp;
      ps.print( strTemp + " " );
      if ( i > 0 && ( ( i % 8 ) == 0  ||  i == ( ab.length - 1 ) ) )
        ps.println();
    }
  }
}
