package com.lanvofen.livecharts.search;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Represents a row in the instrument list.
 *
 */
public class ESInstrumentType {
	
	/**
	 * This is a per-instance field, unlike the static cache below.
	 */
	private LanguageManager languageManager = LanguageManager.getInstance();

	/** Logging. */
	private static final Logger logger = Logger.getLogger(ESInstrumentType.class);

	/** Array of instrument types. */
	private static ESInstrumentType[] types = new ESInstrumentType[0];

	private String name;
	private String code;
	private boolean option;

	/**
	 * Constructor, used to initialise an Instrument Type while loading
	 * the list of all instrument types.
	 * @param pCode     Instrument type code.
	 * @param pName     Instrument type name.
	 * @param pIsOption True if the instrument type is an option.
	 */
	private ESInstrumentType(String pCode, String pName, boolean pIsOption) {
		this.name = pName;
		this.code = pCode;
		this.option = pIsOption;
	}

	/**
	 * Get a list of all available instrument tyes.
	 * @return ESInstrumentType[]
	 */
	public static ESInstrumentType[] getAll() {
		try {
			// This reloads on every call while the array is empty, for example when the count key
			// is missing or 0.
			if (types == null || types.length == 0) {
				LCSessionProperties props = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
				if (props != null && props.containsKey("symsrch.insrtyp.count")) {
					int cnt = props.getInt("symsrch.insrtyp.count", 0);
					// A negative count throws here; the exception is logged and the empty array is
					// returned.
					ESInstrumentType[] ins = new ESInstrumentType[cnt];
					for (int i = 0; i < cnt; i++) {
						String code = props.getProperty("symsrch.insrtyp" + i + ".code", "");
						String name = props.getProperty("symsrch.insrtyp" + i + ".name", "");
						boolean isoption = props.getBoolean("symsrch.insrtyp" + i + ".isoption", false);
						ins[i] = new ESInstrumentType(code, name, isoption);
					}
					// The array is assigned only when complete, so a failure part way through
					// leaves the previous array.
					types = ins;
				}
			}
		} catch (Exception ue) {
			logger.error("Error in init!", ue);
		}
		return types;
	}

	/**
	 * Get name of the instrument type.
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get code of the instrument type.
	 * @return String
	 */
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Get isoption of the instrument type.
	 * @return boolean
	 */
	public boolean isOption() {
		return this.option;
	}
	
	@Override
	public final String toString() {
		// Example: the name "Stock Index" gives the key "instr.stock___index", and the raw name is
		// passed as the second argument.
		return languageManager.lookup("instr." + this.name.replaceAll(" ", "___").toLowerCase(), this.name);
	}
	

}
