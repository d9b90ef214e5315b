/*
 * Runs one update check on a background thread. It downloads a gzipped XML list from the updates
 * server and handles its first "dist", "config" and "rtconfig" elements in that order. For "dist"
 * it picks the archive item for this platform, downloads, verifies and unpacks it if its version
 * is newer, asking the user first in "ask" mode. For "config" it fetches and verifies
 * configuration files and lists them in a file. For "rtconfig" it writes pushed parameters into
 * the live configuration and stores it. A checksum mismatch or a declined prompt returns at once
 * and skips every later step, including the pending flag and tray balloon at the end.
 */
package drarania;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolTip;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import drarania.updates.util.FileDigestVerifier;
import drarania.updates.util.FileDownloader;
import drarania.updates.util.GzipXMLFileReader;
import drarania.updates.util.Unzipper;

class UpdateThread extends Thread {

	UpdateThread(String name) {
		super(name);
	}

	/**
	 * Holds the checksum, size and file name read from one "item" of the "config" element.
	 */
	class DownloadListEntry {
		public String hash, size, name, version;
	}

	public void run() {
		FileDownloader dl = new FileDownloader();
		FileDigestVerifier verifier = new FileDigestVerifier();
		GzipXMLFileReader reader;
		boolean gotNewerVer=false;
		
		try {
			// The list is saved under the application home and then read back from disk, not
			// parsed from the stream.
			dl.download(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"upd-list.xml.gz", 
					Drarania.getConfigurationManager().getUpdatesServer()+"/"+"upd-list.xml.gz");
			reader = new GzipXMLFileReader(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"upd-list.xml.gz");
			Document list = reader.parse();
			NodeList nodes;
			if ((nodes = list.getElementsByTagName("dist")) != null) {
				if (nodes.getLength() >= 1) {
					Node node = nodes.item(0);
					NamedNodeMap attrMap = node.getAttributes();
					// Only the first "dist" element is used, and only when its "type" attribute is
					// "archive".
					if (attrMap.getNamedItem("type") != null && attrMap.getNamedItem("type").getNodeValue().equals("archive")) {
						boolean out;
						Node item = null;
						// Takes the first "item" child whose target is "*" or matches this
						// platform: WINDOWS to "windows", UNIX to "linux", MACOS to "macosx". Any
						// other environment matches only "*". Text nodes are skipped because their
						// node name is never "item".
						for (int i=0;i<node.getChildNodes().getLength();i++) {
							if (node.getChildNodes().item(i).getNodeName().equals("item")) {
								out=false;
								item = node.getChildNodes().item(i);
								if (item.getAttributes().getNamedItem("target").getNodeValue().equals("*"))
									out=true;
								else {
									switch (Drarania.getEnv()) {
										case Constant.WINDOWS:
											if (item.getAttributes().getNamedItem("target").getNodeValue().equals("windows"))
												out=true;
											break;
										case Constant.UNIX:
											if (item.getAttributes().getNamedItem("target").getNodeValue().equals("linux"))
												out=true;
											break;
										case Constant.MACOS:
											if (item.getAttributes().getNamedItem("target").getNodeValue().equals("macosx"))
												out=true;
											break;
									}
								}
								if (out) {
									gotNewerVer=true;
									break;
								}
							}
						} // end of item selection loop
						// Here gotNewerVer only means a matching item was found. It is cleared and
						// set again only if the item's version is newer.
						if (gotNewerVer) {
							String archiveName = item.getTextContent();
							String version = item.getAttributes().getNamedItem("version").getNodeValue();
							gotNewerVer=false;
							// Each version is split on dots into at most three integers. Missing
							// parts stay 0 and extra parts are ignored. Parts are compared from
							// left to right, and the first difference decides. Example: "1.2.10"
							// against "1.2.9" gives {1,2,10} and {1,2,9}, equal twice, then 10>9,
							// so it is newer. "1.3" becomes {1,3,0}.
							if (!Drarania.getVersion().equals(version)) {
								int[] over=new int[3], 
									nver=new int[3]; 
								int i=0;
								StringTokenizer tokens = new StringTokenizer(version, ".");
								while (tokens.hasMoreTokens() && i<3) {
									nver[i++]=Integer.parseInt(tokens.nextToken());
								}
								tokens = new StringTokenizer(Drarania.getVersion(), ".");
								i=0;
								while (tokens.hasMoreTokens() && i<3) {
									over[i++]=Integer.parseInt(tokens.nextToken());
								}
								for (i=0;i<nver.length;i++) {
									if (nver[i]>over[i]) {
										gotNewerVer=true;
										break;
									}
									if (nver[i]<over[i])
										break;
								}
							}
							
							if (gotNewerVer) {
								if (Drarania.getConfigurationManager().getUpdatesMode().equals("ask")) {
									// syncExec blocks this thread until the user answers, so the
									// check below sees the choice. In other modes the existing
									// value of Drarania.downloadUpdate decides.
									Drarania.getSwtFrame().swtFrameShell.getDisplay().syncExec(new Runnable() {
										public void run() {
											MessageBox messageBox = new MessageBox(Drarania.getSwtFrame().swtFrameShell, SWT.YES | SWT.NO | SWT.ICON_INFORMATION| SWT.APPLICATION_MODAL);
											messageBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.updates.title"));
											messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("dialog.updates.prompt"));
											Drarania.downloadUpdate = messageBox.open() == SWT.YES;												
										}										
									});
								}
								if (!Drarania.downloadUpdate)
									return;
								// The archive comes from the "dist" element's own "source"
								// attribute, not the updates server, and is saved under
								// "updates/".
								dl.download(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+archiveName, 
									attrMap.getNamedItem("source").getNodeValue()+"/"+archiveName);
								// verify package checksum
								String checkSum = item.getAttributes().getNamedItem("checksum").getNodeValue();
								// Only an archive matching its checksum is unpacked into
								// "updates/dist". On a mismatch the thread ends without handling
								// config, rtconfig or the pending flag.
								if (verifier.verify(Drarania.getDraraniaHome()+
										System.getProperty("file.separator")+
										"updates/"+archiveName, checkSum)) {
									Unzipper unzipper = new Unzipper();
									unzipper.unpack(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+"dist", 
											Drarania.getDraraniaHome()+
											System.getProperty("file.separator")+
											"updates/"+archiveName);
								}
								else
									return;	
							}
						}						
					}
				}
			}
					
			// download configuration files
			if ((nodes = list.getElementsByTagName("config")) != null) {
				if (nodes.getLength() >= 1) {
					Node node = nodes.item(0);
					NamedNodeMap attrMap = node.getAttributes();
					String source = attrMap.getNamedItem("source").getNodeValue();
					List<DownloadListEntry> dlList = new Vector<DownloadListEntry>();
					// Only element children named "item" become entries, so whitespace text
					// between them is ignored.
					for (int i=0;i<node.getChildNodes().getLength();i++) 
						if (node.getChildNodes().item(i).getNodeType()==Node.ELEMENT_NODE && 
							node.getChildNodes().item(i).getNodeName().equals("item")) {
							DownloadListEntry dle = new DownloadListEntry();
							dle.hash = node.getChildNodes().item(i).getAttributes().getNamedItem("checksum").getNodeValue();
							dle.size = node.getChildNodes().item(i).getAttributes().getNamedItem("size").getNodeValue();
							dle.name = node.getChildNodes().item(i).getTextContent();
							dlList.add(dle);
							Drarania.getLogger().println("Update: got new configuration file [" +dle.name+"]");
						}
					ListIterator<DownloadListEntry> dlListItr = dlList.listIterator();
					// config-list receives each verified file name on its own line. The finally
					// block closes it even when a checksum mismatch returns early, leaving only
					// the names verified before that.
					FileWriter cfg = new FileWriter(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+"config-list");
					try {
						while (dlListItr.hasNext()) {
							DownloadListEntry dle = dlListItr.next();
							dl.download(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+"dist/"+dle.name, 
									source+"/"+dle.name);
							if (verifier.verify(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+"dist/"+dle.name, 
									dle.hash))
								cfg.write(dle.name+"\n");
							else
								return;
						}
					} finally {
						cfg.close();
					}
				}
			}
			// download runtime config changes
			if ((nodes = list.getElementsByTagName("rtconfig")) != null) {
				if (nodes.getLength() >= 1) {
					Node node = nodes.item(0);
					// A "push" applies when its target is "*" or matches this platform, using the
					// same mapping as archive items.
					for (int i=0;i<node.getChildNodes().getLength();i++) 
						if (node.getChildNodes().item(i).getNodeType()==Node.ELEMENT_NODE && 
								node.getChildNodes().item(i).getNodeName().equals("push")) {
							String parameter, value;
							parameter=node.getChildNodes().item(i).getAttributes().getNamedItem("parameter").getNodeValue();
							value=node.getChildNodes().item(i).getTextContent();
							boolean push=false;
							if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("*"))
								push=true;
							else {
								switch (Drarania.getEnv()) {
									case Constant.WINDOWS:
										if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("windows"))
											push=true;
										break;
									case Constant.UNIX:
										if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("linux"))
											push=true;
										break;
									case Constant.MACOS:
										if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("macosx"))
											push=true;
										break;
								}
							}
							if (push) {
								Drarania.getConfigurationManager().getParametersTree().put(parameter, value);
								Drarania.getLogger().println("Update: got push for ["+parameter+"]: "+value);
							}
						}
					// The configuration is stored once after all pushes, even when none applied.
					Drarania.getConfigurationManager().storeConfiguration();
				}
			}
			// Reaching this point with gotNewerVer true means the archive was downloaded, verified
			// and unpacked, because a decline or a mismatch returns earlier.
			if (gotNewerVer) {
				// create update pending flag
				File f = new File(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"updates/"+"updates-pending");
				if (!f.exists())
					f.createNewFile();
				// asyncExec only queues the balloon on the UI thread, so this thread finishes
				// without waiting for it.
				Drarania.getTrayItem().getDisplay().asyncExec(new Runnable() {
					public void run() {
						ToolTip tip = new ToolTip(Drarania.getOnDisplayShell(), SWT.BALLOON|SWT.ICON_INFORMATION);
						tip.setText("Update downloaded");
						tip.setMessage("A new version of drarania is now available, would you like to restart drarania " +
								"and launch the new version?");
						Drarania.getTrayItem().setToolTip(tip);
						tip.setVisible(true);
						tip.setAutoHide(false);
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}		
	}
}
