/*
 * Decodes and checks registration codes, and keeps the server's current licences in static state.
 * A LicenceCode constructor reads the code text as a base-36 number and raises it to a fixed power
 * modulo a fixed modulus. It then unpacks product, counts, dates and option bits from the result,
 * and checks an embedded checksum and a hash of the user name. Subclasses add product, version and
 * expiry rules on top. Failures never escape: each stage records validCode false and an error
 * message. initialise must run first, to build the server and web licences that the static query
 * methods read.
 */
package telvabex.catdv.server.logic;

import java.math.BigInteger;

import telvabex.catdv.global.KillList;
import telvabex.util.Log;
import telvabex.util.StringUtils;
import telvabex.util.Timestamp;

public class RegistrationSupport {

	/**
	 * Thrown only inside constructors, to jump to a shared catch that turns the failure into
	 * validCode false plus errorMessage.
	 */
	private static class LicensingException extends Exception {

		private static final long serialVersionUID = 1L;

		public LicensingException(String msg) {
			super(msg);
		}
	}

	private static final boolean DEBUG = false;
	
    /**
     * Product identifiers, compared with the low byte of code1; the last two are declared as char
     * but compare as plain ints.
     */
    private static final int CATDV_STD_40 = 1;
    private static final int CATDV_PRO_40 = 2;
    private static final int LCPLUS_10 = 3;
    private static final int SERVER_MYSQL_10 = 4;
    private static final int SERVER_ORCL_10 = 5;
    private static final int SERVER_ENTERPRISE_10 = 6;
    private static final int CATDV_STD_50 = 7;
    private static final int CATDV_PRO_STANDALONE_50 = 8;
    private static final int CATDV_PRO_WORKGROUP_50 = 9;
    private static final int CATDV_ENTERPRISE_50 = 10;
    private static final int CATDV_BROWSE_50 = 11;
    private static final int SERVER_WORKGROUP_50 = 12;
    private static final int SERVER_ENTERPRISE_50 = 13;
    private static final int SERVER_ORACLE_50 = 14;
    private static final int CATDV_WORKER_NODE_3 = 15;
    private static final int CATDV_BOLTON = 16;
    private static final int CATDV_ENT_TETHERED = 17;
    private static final int CATDV_WG_TETHERED = 18;
    private static final int CATDV_WEBCLIENT = 19;
    private static final int CATDV_WORKER_NODE_4 = 20;
    private static final int CATDV_PEGASUS = 21;
    private static final int CATDV_RESTAPI = 22;
    private static final int CATDV_WORKGROUP_WORKER = 23;
    private static final int CATDV_PEGASUS_SERVER = 24;
    private static final char CATDV_PEGASUS_WORKER = 25;
	private static final char CATDV_PLUGIN_LICENSE = 26;

    public static class LicenceCode {

		// expected public key version (low six decimal digits of the modulus)
		public static final int VER4 = 625441;

		protected String regCode;

		protected String regUser;

		/**
		 * Low 32 bits of the decoded value; it must equal canonicalHash of the user name when user
		 * checking is on.
		 */
		protected int hash;

		protected int pkVersion;

		protected int code1;
		protected int code2;
		protected int code3;

		/**
		 * 15-bit values unpacked from code2 and code3; an expiry below 32 means no expiry date.
		 */
		protected short expiry;
		protected short issued;

		protected boolean allowMac;
		protected boolean allowPC;
		
		protected int numLicenses;
		protected int product;

		protected boolean option1;
		protected boolean liveHTML;
		protected boolean fixedWebSeats;
		protected boolean option4;
		protected boolean customisableWeb;
		protected boolean option6;

	    protected boolean pre68;
	    protected boolean pre69;
	    protected boolean pre610;
	    protected boolean pre70;
	    protected boolean pre72;

	    protected boolean hasMaintenance;
	    protected boolean isCurrent;
	    
	    protected boolean validCode;
	    protected String errorMessage;
	    
	    
	    
		public LicenceCode(String regCode, String regUser, boolean checkRegUser) {

			try {
			
				// With checkRegUser off, a null or empty user is allowed and the hash check
				// further down is skipped.
				if (StringUtils.isNullOrEmpty(regCode) || (checkRegUser && StringUtils.isNullOrEmpty(regUser))) {
					throw new LicensingException("Missing or incomplete registration code");
				}
				
				if (KillList.isKilledServerLicense(regCode)) {
					throw new LicensingException("Bad registration code");
				}
								
				try {
					// Radix 36 accepts upper and lower case letters alike. Any character unpad
					// lets through that is not a letter or digit, or a code left empty by unpad,
					// raises NumberFormatException, which is reported below as "Invalid license
					// code".
					BigInteger c = new BigInteger(unpad(regCode), 36);
							
					BigInteger d = new BigInteger("13139881895670509506502780855487610192275813554783");
					BigInteger n = new BigInteger("53465688604476248649601053603951401223141750625441");
					BigInteger m = c.modPow(d, n);
							
					this.regCode = regCode;
							
					// The constant modulus ends in 625441, so this always equals VER4 with the
					// modulus shown.
					pkVersion = n.mod(new BigInteger("1000000")).intValue();
					if (pkVersion != VER4) {
						Log.debug("pkver " + pkVersion);
						throw new LicensingException("Invalid license code");
					}
															
					hash = m.intValue();
							
					// Each intValue keeps only the low 32 bits of the shifted value, so code1,
					// code2 and code3 are the 32-bit words starting at bits 32, 64 and 96.
					code1 = m.shiftRight(32).intValue();
					code2 = m.shiftRight(64).intValue();
					code3 = m.shiftRight(96).intValue();
				      
					// Anything at bit 144 or above rejects the code, so a valid decoded value is
					// below 2 to the power 144.
					int topbits = m.shiftRight(144).intValue();
					
					if (topbits != 0) {
						Log.debug("top 0x" + Integer.toHexString(topbits));
						throw new LicensingException("Invalid license code");
					}

					// Within code1, the low byte is the product, bits 8 to 13 are the six option
					// flags, and bits 16, 17 and 19 are the Mac, PC and maintenance-exclusion
					// flags.
					product = code1 & 0xFF;

					// Both values are masked to 15 bits, so the short casts stay non-negative, 0
					// to 32767.
					expiry = (short) ((code2 >> 16) & 0x7FFF);
					issued = (short) ((code3 >> 0) & 0x7FFF);
							
					allowMac = (code1 & 0x00010000) != 0;
					allowPC = (code1 & 0x00020000) != 0;

					// Low 12 bits of code2, so at most 4095 licences.
					numLicenses = (code2 &0xFFF);
						
					option1 = (code1 & 0x100) != 0;
					liveHTML = (code1 & 0x200) != 0;
					fixedWebSeats = (code1 & 0x400) != 0;
					option4 = (code1 & 0x800) != 0;
					customisableWeb = (code1 & 0x1000) != 0;
					option6 = (code1 & 0x2000) != 0;
							
			          // The thresholds rise through 4985, 5488, 5946, 6157 and 6770, so each flag
			          // implies all the later ones. For example, an issued value of 5000 gives
			          // pre68 false and pre69 through pre72 true.
			          pre68 = issued < (9 << 9) + (11 << 5) + 25;
			          pre69 = issued < (10 << 9) + (11 << 5) + 16;
			          pre610 = issued < (11 << 9) + (9 << 5) + 26;
			          pre70 = issued < (12 << 9) + (0 << 5) + 13;
					pre72 = issued < (13 << 9) + (3 << 5) + 18;
						
			          boolean concatMaintenance = (code1 & 0x00080000) != 0;
			          // The maintenance threshold works out as 5120 + 256 + 16 = 5392. A set bit
			          // 19 in code1 removes maintenance whatever the issued value. isCurrent then
			          // holds for maintained codes and for any code issued at 6770 or later.
			          hasMaintenance = !concatMaintenance && issued >= (10 << 9) + (8 << 5) + 16;
			          isCurrent = hasMaintenance || !pre72;
			          
			          // This local copy, with the sign bit cleared, shadows the field for the
			          // checksum only; the field keeps all 32 bits.
			          int code2 = this.code2 & 0x7FFFFFFF;
			          
					// Java remainders are negative for negative code1, but the 0x7F mask keeps the
					// result in 0 to 127. Example: code1 534 and code2 1000 give 24 and 235; 24
					// XOR 235 is 243, masked to 115, so bits 24 to 30 of code3 must hold 115.
					int chk5 = ((code1 % 255) ^ (code2 % 255)) & 0x7F;
					int ck = ((code3>>24) & 0x7F);
			          
					if (ck != chk5) {
						throw new LicensingException((ck + " != " + chk5));
					}
						
					// regUser is stored only once decoding and the checksum pass, whereas regCode
					// was stored earlier and survives a later failure.
					this.regUser = regUser;
						
				} catch (NumberFormatException ex) {
					throw new LicensingException("Invalid license code");
				}

				if (checkRegUser) {
					int userHash = canonicalHash(regUser);
							
					if (userHash != hash) {
						throw new LicensingException("License validation failed");
					}
				}
				
				validCode = true;
				
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		public Timestamp getExpiryDate() {
			// Expiry values 0 to 31 mean no expiry date; larger values go to Timestamp as an int.
			return expiry < 32 ? null : new Timestamp((int) expiry);
		}

		public boolean hasExpired() {
			Timestamp expiryDate = getExpiryDate();
			// A code with no expiry date never counts as expired.
			return expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0;
		}

		public boolean isValid() {
			return validCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		
		/**
		 * @return number of users (licenses) that this registration code is for
		 */
		public int numLicences() {
			return numLicenses;
		}
		
		/**
		 * @return true if this is a worker node license
		 */
		public boolean isWorkerLicence() {
	    	return product == CATDV_WORKER_NODE_3 || product == CATDV_WORKER_NODE_4
	    	        || product == CATDV_WORKGROUP_WORKER || product == CATDV_PEGASUS_WORKER;

	    }
		
		/**
		 * The name is trimmed and upper-cased first, so " abc " and "ABC" hash alike. The int
		 * arithmetic wraps silently on overflow, the division is integer division of the running
		 * value, and an empty name hashes to 0x03E9.
		 */
		protected static int canonicalHash(String s) {
			s = s.trim().toUpperCase();

			int hash = 0x03E9;
			for (int i = 0; i < s.length(); i++) {
				hash = hash * 0x3A59 + hash / (i + 1) + (int) s.charAt(i);
			}
			
			return hash;
		}

		
		private static String unpad(String orig) {
			StringBuffer buff = new StringBuffer(orig.length());
			for (int i = 0; i < orig.length(); i++) {
				char c = orig.charAt(i);
				// The test follows character order, so digits, both letter cases and the few
				// punctuation marks lying between '0' and 'z' all pass.
				if (c >= '0' && c <= 'z') { // other characters (separators etc.) are ignored
					buff.append(c);
				}
			}
			return buff.toString();
		}
	}

	
	/**
	 * Represents a Server registration code
	 */
	public static class ServerLicence extends LicenceCode {

		public static final int SERVER_EDITION_WORKGROUP = 1;
		public static final int SERVER_EDITION_ENTERPRISE = 2;
		public static final int SERVER_EDITION_PEGASUS = 3;
	
		
		/**
		 * Set from product only when every check passes; otherwise it stays 0, which
		 * getEditionName reports as Workgroup.
		 */
		public int edition;
		
		
		public ServerLicence(String regCode, String regUser) {
			// checkRegUser is true, so the user name is always hashed and compared.
			super(regCode, regUser, true);
			
			// check we got a valid registration
			if (!validCode) {
				return;
			}
			
			try {
				// check this is a server code
				if (product != SERVER_WORKGROUP_50 && product != SERVER_ENTERPRISE_50 && product != SERVER_ORACLE_50
						&& product != CATDV_PEGASUS_SERVER) {
					// Only the three 5.0 server products and the Pegasus server get past this
					// point.
					throw new LicensingException("Registration code is for a different product or version");
				}
					
		        // pre68 rejects a code even when it has maintenance. The later gates reject only
		        // codes without maintenance, and because the flags nest, the first gate that fails
		        // picks the message.
		        if (pre68) {
		        	throw new LicensingException("License valid for Server 6.7 and earlier only");
		        }
	
		        if (pre69 && !hasMaintenance) {
		        	throw new LicensingException("License valid for Server 6.8 and earlier only");
			    }
		        if (pre610 && !hasMaintenance) {
		        	throw new LicensingException("License valid for Server 6.9 and earlier only");
			    }
		        if (pre70 && !hasMaintenance) {
		        	throw new LicensingException("License valid for Server 6.10 and earlier only");
			    }
		        if (pre72 && !hasMaintenance) {
		        	throw new LicensingException("License valid for Server 7.1 and earlier only");
			    }
	
				// check registration has not expired
		        Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0) {
					throw new LicensingException("Server license has expired");
				}
	
				// decide which edition
				switch (product) {
				
				case SERVER_ENTERPRISE_50:
				case SERVER_ORACLE_50: edition = SERVER_EDITION_ENTERPRISE; break;
				
				case CATDV_PEGASUS_SERVER: edition = SERVER_EDITION_PEGASUS; break;
				
				
				// Given the product filter above, only SERVER_WORKGROUP_50 reaches the default.
				default: edition = SERVER_EDITION_WORKGROUP; break;
				}
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		
		public ServerLicence(String regCode, String regUser, char databaseType) {
			// Runs the full server checks first, so product is already one of the four server
			// types before the database rules below.
			this(regCode, regUser);
			
			// check we got a valid registration
			if (!validCode) {
				return;
			}
			
			try {
				// older server codes are no longer accepted
				if (product == SERVER_MYSQL_10 || product == SERVER_ORCL_10 || product == SERVER_ENTERPRISE_10) {
					throw new LicensingException("License valid for Server 3.5 and earlier only");
				}
					
				// check that Oracle & MS SQL are only used with licences that allow them
				if (databaseType == 'O' && product != SERVER_ORACLE_50 && product != CATDV_PEGASUS_SERVER) {
					// Oracle ('O') and MS SQL ('S') both need the Oracle 5.0 or Pegasus server
					// product; a database type letter not tested here adds no rule.
					throw new LicensingException("License is not valid for use with Oracle");

				} else if (databaseType == 'S' && product != SERVER_ORACLE_50 && product != CATDV_PEGASUS_SERVER) {
					throw new LicensingException("License is not valid for use with MS SQL Server");

				} else if (databaseType == 'M' &&
						product != SERVER_WORKGROUP_50 && product != SERVER_ENTERPRISE_50 && product != SERVER_ORACLE_50
						&& product != CATDV_PEGASUS_SERVER) {
						throw new LicensingException("License is not a valid CatDV Server license");
					
				}
			} catch (LicensingException ex) {
				validCode = false;
	    		errorMessage = ex.getMessage();
			}
		}

		
	    public String getDescription(boolean detailed, boolean onTwoLines) {
	    	
	    	if (isValid()) {
	    		// Example: a valid Enterprise code for 10 users with the liveHTML bit set gives
	    		// "CatDV Enterprise Server for 10 users with HTML Publisher".
	    		String msg = "CatDV " + getEditionName() + " Server for " + numLicenses + " users";
				if (liveHTML) {
					msg += " with HTML Publisher";
				}

				if (!detailed) {
					return msg;
				}

				if (hasMaintenance) {
					msg += " (includes maintenance)";
				}
	    		
				// Only expiry values above 100 are printed, so values 32 to 100 still count for
				// getExpiryDate and hasExpired but are not shown.
				if (expiry > 100) {
					// onTwoLines puts the expiry on its own line; getLicenseDescription asks for
					// this only when no web licence text follows.
					msg += onTwoLines ? "\nExpires " : ", expires ";
					msg += new Timestamp((int) expiry).toShortString();
				}
	    		
	    		return msg;
	    		
	    	} else {
	    		// An invalid code is described by its error message.
	    		return errorMessage;
	    	}
	    }


	    public String getEditionName() {
	    	switch (edition) {
	    	case ServerLicence.SERVER_EDITION_ENTERPRISE:
	    		return "Enterprise";

	    	case ServerLicence.SERVER_EDITION_PEGASUS:
	    		return "Pegasus";

	    	default: // ServerLicence.SERVER_EDITION_WORKGROUP
	    		return "Workgroup";
	    	}
	    }
	    
	    
		public boolean isEnterprise() {
			// Pegasus counts as Enterprise here.
			return edition == SERVER_EDITION_ENTERPRISE || edition == SERVER_EDITION_PEGASUS;
		}
		
		public boolean isPegasus() {
			return edition == SERVER_EDITION_PEGASUS;
		}
		
	    public boolean hasHtmlLivePublisherOption() {
	    	// The liveHTML bit grants the publisher only on the Enterprise or Pegasus editions.
	    	return liveHTML && isEnterprise();
	    }
	}
	
	
	/**
	 * represents a web Client registration code
	 */
	public static class WebLicence extends LicenceCode {

		public WebLicence(String webRegCode, String webRegUser) {
			super(webRegCode, webRegUser, true);
			
			// check we got a valid registration
			if (!validCode) {
				return;
			}
			
			try {
				// check this is a web client code
				if (product != CATDV_WEBCLIENT) {
					throw new LicensingException("Registration code not valid for Web Client");
				}
				
		        // isCurrent is false only for codes without maintenance that fall under the pre72
		        // threshold. The nested flags then pick the message: pre69 first, then pre610,
		        // otherwise the general one.
		        if (!isCurrent) {
		            if (pre69) {
		            	throw new LicensingException("License valid for Web Client 6.8 and earlier only");
				    }

		            if (pre610) {
		            	throw new LicensingException("License valid for Web Client 6.9 and earlier only");
				    }

		            throw new LicensingException("License valid for Web Client 6.10 and earlier only");
	            }

				// check registration has not expired
		        Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0) {
					throw new LicensingException("Web license has expired");
				}
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
		
		public String getDescription(boolean detailed) {
	    	if (isValid()) {
	    		String msg = "Web Client license for up to " + numLicenses + " sessions";
				// Same display cutoff as the server description: expiry values of 100 or less are
				// checked but not printed.
				if (expiry > 100) {
					msg += ", expires " + new Timestamp((int) expiry).toShortString();
				}
	    		
				if (customisableWeb) {
					msg += ", includes web customisation option";
				}
				
				return msg;
	    		
	    	} else {
	    		return errorMessage;
	    	}
		}
		
		public boolean hasWebCustomisationOption() {
			return customisableWeb;
		}
	}

	
	public static class RestApiLicence extends LicenceCode {

		public RestApiLicence(String apiCode, String apiUser) {
			// Only product and expiry are checked here; REST API codes have no version gate.
			super(apiCode, apiUser, true);
			
			// check we got a valid registration
			if (!validCode) {
				return;
			}
			
			try {
				// check this is a REST API code
				if (product != CATDV_RESTAPI) {
					throw new LicensingException("Registration code not valid for REST API");
				}
			
				// check registration has not expired
		        Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0) {
					throw new LicensingException("REST API license has expired");
				}
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
	}

	
	/**
	 * represents a client registration code
	 */
	public static class ClientLicence extends LicenceCode {

		public ClientLicence(String clientRegCode, String clientRegUser) {
			super(clientRegCode, clientRegUser, true);
			
			// check we got a valid registration
			if (!validCode) {
				return;
			}
			
			try {
				// check this is a valid CatDV Client code
				if (product != CATDV_PRO_WORKGROUP_50 &&
						product != CATDV_ENTERPRISE_50 && product != CATDV_PEGASUS &&
					product != CATDV_WG_TETHERED && product != CATDV_ENT_TETHERED && product != CATDV_BROWSE_50 &&
					product != CATDV_PRO_STANDALONE_50) {
					// Accepted products are the 5.0 workgroup, enterprise, browse and standalone
					// clients, the two tethered variants, and Pegasus.
					throw new LicensingException("Not a valid client license");
				}
				
				// check registration has not expired
				Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0) {
					throw new LicensingException("Client license has expired");
				}
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
		
		public String getDescription() {
			if (isValid()) {
				StringBuffer buff = new StringBuffer();

				// The tiers nest: Pegasus implies Enterprise, Enterprise and Browse imply
				// Workgroup, and Workgroup implies Pro. The first tier that is true names the
				// client.
				boolean allowPegasus = product == CATDV_PEGASUS;
				boolean allowEnterprise = product == CATDV_ENTERPRISE_50 || product == CATDV_ENT_TETHERED || allowPegasus;
				boolean allowBrowseOnly = product == CATDV_BROWSE_50;
				boolean allowWorkgroup = product == CATDV_PRO_WORKGROUP_50 || product == CATDV_WG_TETHERED || allowEnterprise || allowBrowseOnly;
				boolean allowPro = product == CATDV_PRO_STANDALONE_50 || allowWorkgroup;
				
				if (allowPegasus) {
					buff.append("CatDV Pegasus Client");
				} else if (allowEnterprise) {
					buff.append("CatDV Enterprise Client");
				} else if (allowWorkgroup) {
					buff.append("CatDV Workgroup Client");
				} else if (allowPro) {
					buff.append("CatDV Pro Non-Networked");
				} else {
					return "Not a CatDV Client License";
				}

				// These reuse code1 bits 0x400, 0x800 and 0x200, the same bits read as
				// fixedWebSeats, option4 and liveHTML. Example: all three set gives " with MXF &
				// Library Archive"; the library bit alone adds nothing.
				boolean allowMXF = (code1 & 0x00000400) != 0;
				boolean allowArchiving = (code1 & 0x00000800) != 0;
				boolean allowLibrary = (code1 & 0x00000200) != 0;

				if (allowMXF || allowArchiving) {
					buff.append(" with ");

					if (allowMXF) {
						buff.append("MXF");
					}

					if (allowArchiving && allowMXF) {
						buff.append(" & ");
					}

					if (allowArchiving) {
						buff.append(allowLibrary ? "Library Archive" : "Archiving");
					}
				}
				
				buff.append(" for ").append(numLicenses).append(" users");
				
				// Uses the same cutoff of 32 as getExpiryDate, unlike the server and web
				// descriptions, which print only values above 100.
				Timestamp expiryTime = expiry < 32 ? null : new Timestamp((int) expiry);
				if (expiryTime != null) {
					buff.append(" expires ").append(expiryTime.toShortString());
				}
				
				return buff.toString();
			} else {
				return errorMessage;
			}
		}
	}

	
	
	/**
	 * Represents a "plugin license", i.e. an activation code for a plug-in
	 */
	public static class PluginLicense extends LicenceCode {

		public boolean requiresPegasusClient;
		public boolean requiresEnterpriseServer;

		
		public PluginLicense(String vendorPluginName, String activationCode) {
			// The plugin name goes in as the registration user and the activation code as the
			// registration code, so the name's canonical hash must match the code.
			super(activationCode, vendorPluginName, true);
			
			if (!validCode) {
				return;
			}
			
			try {
				// Only the SERVER_ENTERPRISE_10 product byte is accepted as a plugin code.
				if (product != SERVER_ENTERPRISE_10) {
					throw new LicensingException("Activation code not valid");
				}
				
				Timestamp expires = getExpiryDate();
				if (expires != null && Timestamp.now().compareTo(expires) > 0) {
					throw new RuntimeException("Activation code expired on " + expires.toShortString());
				}
				
				
				// process flags
				requiresEnterpriseServer = !option1;
				requiresPegasusClient = !liveHTML;
				
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
	}
	
	

	
	// static state for this server instance
	
	private static String registeredUser = null;
	/**
	 * Shared by all the static methods and replaced only by initialise; null until a code is
	 * supplied.
	 */
	private static ServerLicence serverLicence = null;
	private static WebLicence webLicence = null;
	
	
	/**
	 * Called during startup, and to update licence
	 */
	public static void initialise(String regUser, String regCode, char databaseType, String webRegUser, String webRegCode) {

		// All three are reset first, so a later call with empty values clears a previously
		// installed licence, while registeredUser still takes the new, possibly empty, name.
		registeredUser = regUser;
		serverLicence = null;
		webLicence = null;

		if (StringUtils.isNullOrEmpty(regUser) || StringUtils.isNullOrEmpty(regCode)) {
			return;
		}

		// server licence checks
		serverLicence = new ServerLicence(regCode, regUser, databaseType);
		
		if (!StringUtils.isNullOrEmpty(webRegCode)) {
			// web registration check
			webLicence = new WebLicence(webRegCode, !StringUtils.isNullOrEmpty(webRegUser) ? webRegUser : regUser);
		}
	}
			
			
	/**
	 * @return whether there is currently a valid registration code
	 */
	public static boolean hasValidRegistration() {
		// Expiry is checked again here because the check made during construction only covered the
		// moment initialise ran.
		return registeredUser != null && serverLicence != null && serverLicence.isValid() && !serverLicence.hasExpired();
	}
			

	/**
	 * @return the name of the user who is currently registered
	 */
	public static String getRegisteredUser() {
		return registeredUser;
	}
	
	
   /**
     * @return the current registration code expiry date (or null if no date)
     */
    public static Timestamp getExpiryDate() {
    	return serverLicence != null && serverLicence.isValid() ? serverLicence.getExpiryDate() : null;
    }

    
    /**
     * @return a valid server licence object, or null if no valid server license installed
     */
    public static ServerLicence getValidServerLicence() {
    	return serverLicence != null && serverLicence.isValid() ? serverLicence : null;
    }
    
    
	/**
	 * @return number of Server licences according to current license object
	 */
	public static int numServerLicences() {
		// Unlike numWebLicences, this does not re-check expiry.
		return serverLicence != null && serverLicence.isValid() ? serverLicence.numLicenses : 0;
	}
	
	
	/**
	 * @return a valid web licence object, or null if no valid web license installed
	 */
	public static WebLicence getValidWebLicence() {
    	return webLicence != null && webLicence.isValid() ? webLicence : null;
	}
    
	
	/**
	 * @return number of web client licences according to current license object
	 */
	public static int numWebLicences() {
		return webLicence != null && webLicence.isValid()
				&& !webLicence.hasExpired() ? webLicence.numLicenses : 0;
	}
	
	
	/**
	 * @return number of Admin licences for web clients
	 */
	public static int numWebAdminLicences() {
		// return 1 admin licence if there is a valid Server License
		return serverLicence != null && serverLicence.isValid() ? 1 : 0;
	}
	
	
	/**
	 * @return error message from Web License check, or empty string if OK, or a
	 *         message saying so if no web registration code was specified
	 */
	public static String getWebLicensingError() {
		// Three outcomes: "" for a valid code, the decode or check failure message, or a fixed
		// text when no web code was given.
		return webLicence != null ? (webLicence.isValid() ? "" : webLicence.getErrorMessage())
				: "No web registration code specified";
	}
	
	
    /**
     * gets the number of licences available for this RestApiKey
     */
	public static int numRestApiLicenses(String clientKey) {
		// The key is decoded again on every call and hashed against the server's registered user.
		// With no registered user, the missing-user check makes it invalid and 0 is returned.
		RestApiLicence restApiLicence = new RestApiLicence(clientKey, registeredUser);
		return restApiLicence.isValid() ? restApiLicence.numLicenses : 0;
	}

	
    /**
     * server/web registration code description for information display
     *
     * @param detailed whether to add extra details
     * @return server registration code description plus optional maintenance,
     *         expiry and web registration code descriptions (or warning if no or
     *         invalid server registration code)
     */
    public static String getLicenseDescription(boolean detailed) {

        String licenceDescription;

        if (serverLicence != null) {
        	boolean hasWebLicence = webLicence != null;
			// A server licence that failed its checks still reaches this call, and its description
			// is then its error message.
			licenceDescription = serverLicence.getDescription(detailed, !hasWebLicence);
			if (hasWebLicence) {
        		// The web description is joined after a full stop and newline, and in this case
        		// the server's expiry stays on the same line.
        		licenceDescription += ".\n" + webLicence.getDescription(detailed);
        	}
        } else {
        	licenceDescription = "No registration code specified (missing catdv.properties file?)";
        }

        return licenceDescription;
    }
}
