/*
 * Produces the SMS charge details for a given fee: the message text, the message count and the
 * destination port. It chooses a billing channel from the device's SMS centre number. The first
 * call resolves the channel by trying values cached in a record store through checkSmsc. Failing
 * that, it maps three SMSC digits to a channel index through a bundled resource and loads that
 * channel's fields with loadStrings, falling back to channel 0 or built-in defaults, and saves the
 * result. Later calls reuse the static fields through fillMessage.
 */
package com.lanmevan;

import com.runtime.midp.rms.RecordDatabase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public class Sms
{
	private static String serviceName;
	private static String servicePort;
	private static int unitPrice;
	private static String feeNote;
	
	/**
	 * -2 means not yet resolved and -1 means no matching channel, so defaults are used. Other
	 * values are line indexes into the channel resource.
	 */
	private static int channelIndex = -2;

	private Sms()
	{
	}

	public static Hashtable getChargeInfo(int fee)
	{
		Hashtable result = new Hashtable(2);
		
		if (channelIndex != -2)
		{
			fillMessage(result, fee);
		}
		else
		{
			InputStreamReader isr = null;
			StringBuffer lineBuf = new StringBuffer();
			String smsc = null;
			
			try
			{
				smsc = System.getProperty("wireless.messaging.sms.smsc");
				// The property must have at least 11 characters and contain 138; otherwise the
				// default channel is used.
				if (smsc == null || smsc.equals("") || smsc.length() < 11 || smsc.indexOf("138") < 0)
				{
					channelIndex = -1;
				}
				else
				{
					int index = smsc.indexOf("138");
					// Skips one character after 138 and keeps the next three: if 138 starts at
					// index 3, characters 7 to 9 are taken.
					smsc = smsc.substring(index+"138".length()+1, index+"138".length()+4);
					System.out.println("sms smsc="+smsc);
					
					if (checkSmsc(smsc))
					{
						fillMessage(result, fee);
						// A cache hit returns here without rewriting the record store.
						return result;
					}
					else
					{
						isr = new InputStreamReader(MIDPHelper.getResourceAsStream("".getClass(),"/xhnmhnhj"));
						int c, lastC = -1;
						c = isr.read();
						while(c != -1)
						{
							if (c == '\r' || c == '\n')
							{
								// A CR LF or LF CR pair counts as one break. A line is only
								// examined when a break follows it, so a final line without one is
								// never matched.
								if (lastC == '\r' && c == '\n' || lastC == '\n' && c == '\r')
								{
									lastC = c;
									c = isr.read();
									continue;
								}
								String line = lineBuf.toString();
	
								// Lines have the form key^index; a line without ^ is skipped.
								if (line.indexOf('^') != -1)
								{
									int sep = line.indexOf('^');
									if (smsc.equals(line.substring(0, sep)))
									{
										channelIndex = Integer.parseInt(line.substring(sep + 1));
										break;
									}
								}
								lineBuf.delete(0, lineBuf.length());
							}
							else
							{
								lineBuf.append((char)c);
							}
							
							lastC = c;
							c = isr.read();
						}
						
						// When nothing matched, the field is still -2, so it is normalised to -1.
						if (channelIndex < 0)
						{
							channelIndex = -1;
						}
						else
						{
							loadStrings(channelIndex);
						}
					}					
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				channelIndex = -1;
			} finally {
				if (isr != null)
				{
					try
					{
						isr.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				lineBuf.delete(0, lineBuf.length());
			}

			if (channelIndex == -1)
			{
				if (!loadStrings(0))
				{
					feeNote = "由短信代收费";
					unitPrice = 2;
					serviceName = "test";
					servicePort = "10086";
				}
			}
			
			fillMessage(result, fee);
						
			//save to recordstore
			System.out.println("save");
			RecordDatabase store = null;
			try
			{
				store = RecordDatabase.open("crack_sms_db", true);
				// An existing store is overwritten in place at positions 1 to 6. This is the same
				// order in which the else branch adds them and checkSmsc reads them: SMSC digits,
				// channel index, name, port, price, note.
				if (store.getRecordCount() > 0)
				{
					byte[] s = smsc.getBytes();
					store.setRecord(1, s, 0, s.length);
					s = String.valueOf(channelIndex).getBytes();
					store.setRecord(2, s, 0, s.length);
					s = serviceName.getBytes();
					store.setRecord(3, s, 0, s.length);
					s = servicePort.getBytes();
					store.setRecord(4, s, 0, s.length);
					s = String.valueOf(unitPrice).getBytes();
					store.setRecord(5, s, 0, s.length);
					s = feeNote.getBytes("UTF-8");
					store.setRecord(6, s, 0, s.length);
				}
				else
				{
					byte[] s = smsc.getBytes();
					store.addRecord(s, 0, s.length);
					s = String.valueOf(channelIndex).getBytes();
					store.addRecord(s, 0, s.length);
					s = serviceName.getBytes();
					store.addRecord(s, 0, s.length);
					s = servicePort.getBytes();
					store.addRecord(s, 0, s.length);
					s = String.valueOf(unitPrice).getBytes();
					store.addRecord(s, 0, s.length);
					s = feeNote.getBytes("UTF-8");
					store.addRecord(s, 0, s.length);
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally 
			{
				if (store != null) 
				{
					try 
					{
						store.close();
						
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}
	
	private static boolean checkSmsc(String smsc)
	{
		boolean ret = false;
		
		
		System.out.println("check smsc="+smsc);
		RecordDatabase store = null;
		try
		{
			store = RecordDatabase.open("crack_sms_db", true);
			if (store.getRecordCount() > 0)
			{
				String saved = new String(store.getRecord(1));
				System.out.println("saved smsc="+saved);
				if (saved.equals(smsc))
				{
					// Record 3, the service name, is not read; fillMessage needs only port, price
					// and note.
					channelIndex = Integer.parseInt(new String(store.getRecord(2)));
					servicePort = new String(store.getRecord(4));
					unitPrice = Integer.parseInt(new String(store.getRecord(5)));
					feeNote = new String(store.getRecord(6), "UTF-8");
					ret = true;
				}
				else
				{
					//del old recordstore
					store.close();
					// A different SMSC invalidates the whole cache. store is set to null so the
					// finally block does not close it a second time.
					RecordDatabase.delete("crack_sms_db");
					store = null;
				}
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally 
		{
			if (store != null) 
			{
				try 
				{
					store.close();
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the UTF-8 resource as one line per channel and stores the fields from the line at
	 * channelIndex, formatted name^port^price^note; the parameter shadows the static field.
	 * Returns false if that line lacks ^, the input ends first, or parsing throws.
	 */
	private static boolean loadStrings(int channelIndex)
	{
		boolean ret = true;
		InputStreamReader isr = null;
		int c, lastC = -1;
		StringBuffer lineBuf = new StringBuffer();
		
		try
		{
			isr = new InputStreamReader(MIDPHelper.getResourceAsStream("".getClass(),"/xhnmhnhj2"), "UTF-8");				
					
			int count = 0;
			
			c = isr.read();
			while(c != -1)
			{
				if (c == '\r' || c == '\n')
				{
					if (lastC == '\r' && c == '\n' || lastC == '\n' && c == '\r')
					{
						lastC = c;
						c = isr.read();
						continue;
					}
					
					String str = lineBuf.toString();
					System.out.println("str="+str);
					// count increments for every break-terminated line, empty ones included, so
					// channel indexes follow physical line order.
					if (count++ == channelIndex)
					{
						if (str.indexOf('^') != -1)
						{
							String[] values = split(str, "^");
							serviceName = values[0];
							servicePort = values[1];
							unitPrice = Integer.parseInt(values[2]);
							feeNote = values[3];
						}
						else
						{
							ret = false;
						}
						break;
					}
					
					lineBuf.delete(0, lineBuf.length());
				}
				else
				{
					lineBuf.append((char)c);
				}
				
				lastC = c;
				c = isr.read();
			}
			// end of input reached before the requested line
			if (c == -1)
			{
				ret = false;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			ret = false;
		} 
		finally 
		{
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			lineBuf.delete(0, lineBuf.length());
			System.gc();
		}
		return ret;
	}
	
	private static void fillMessage(Hashtable result, int fee)
	{
		// Integer division: fee 6 at unitPrice 2 gives 3 messages, and fee 5 gives 2. A unitPrice
		// of 0 throws ArithmeticException.
		int count = fee/unitPrice;
		String message = "共需"+fee+"元，需要发送"+count+"条短信，"+unitPrice+"元/条，"+feeNote;
		result.put("message", message);
		result.put("count", new Integer(count));
		result.put("port", servicePort);
		
	}
	
	/**
	 * Splits on every occurrence of delim and keeps empty pieces: a^b^^c gives [a, b, , c], and a
	 * string without delim gives one element.
	 */
	private static String[] split(String str, String delim)
	{
		Vector v = new Vector();

		int index = str.indexOf(delim);
		while (index >= 0)
		{
			v.addElement(str.substring(0, index));
			str = str.substring(index+delim.length());
			index = str.indexOf(delim);
		}
		v.addElement(str);
		String[] ret = new String[v.size()];
		v.copyInto(ret);

		return ret; 
	}

}
