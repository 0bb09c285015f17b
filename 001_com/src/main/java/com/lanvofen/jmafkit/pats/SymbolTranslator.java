/*
 * Maps PATS instruments and expiries to eSignal symbol strings and supplies per-symbol price
 * factors, strike scaling and display formats. Configuration calls fill the maps first:
 * add(String, String) must register an "exchange/instrumentCode" code before add(Instrument) will
 * accept that instrument, and the factor, format and translation methods key their entries by
 * eSignal name or by exchange. getInstrumentExpiry parses a slash-separated expiry string into a
 * checked InstrumentExpiry. getESignalSymbolName builds a symbol from the mapped name, a
 * translated or month-coded expiry, and an optional option type and strike. A symbol with no entry
 * gets a factor of 1.0 or a null format override.
 */
package com.lanvofen.jmafkit.pats;

import com.lanvofen.imaf.widget.extintegration.Instrument;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.common.CommonUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SymbolTranslator
{
	/**
	 * Paired by index with monthCodes: JAN maps to F, MAR to H, DEC to Z.
	 */
	private static String monthNames[] =
	{
		"JAN", "FEB", "MAR", "APR", "MAY", "JUN", 
		"JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
	};
	private static String monthCodes[] =
	{
		"F", "G", "H", "J", "K", "M", 
		"N", "Q", "U", "V", "X", "Z"
	};
	/**
	 * eSignal name keyed by "exchange/instrumentCode".
	 */
	private Map symbolByCode;
	/**
	 * Keys are upper-cased "exchange/instrumentName", so getInstrumentExpiry matches names
	 * regardless of case.
	 */
	private Map instrumentByName;
	/**
	 * eSignal name of each accepted instrument, which the formatting methods read as
	 * "symbol/suffix".
	 */
	private Map eSignalNameByInstrument;
	/**
	 * A TreeMap of TreeSets, so exchanges and their instruments come out sorted.
	 */
	private Map instrumentsByExchange;
	private Map priceQs;
	private Map optionPriceQs;
	/**
	 * The specific maps are keyed by the full eSignal name; the others by the text after its first
	 * slash, as stripExchange returns it.
	 */
	private Map specificStrikeFormats;
	private Map strikeFormats;
	private Map specificStrikeQs;
	private Map strikeQs;
	private Map formatOverrides;
	private Map optionFormatOverrides;
	/**
	 * Per-exchange maps from an expiry string to a replacement used verbatim in symbols.
	 */
	private Map specialExpiryTranslations;
	/**
	 * Continuation parameters keyed by "symbol/suffix".
	 */
	private Map continuationOverrides;

	public SymbolTranslator()
	{
		symbolByCode = new HashMap();
		instrumentByName = new HashMap();
		eSignalNameByInstrument = new HashMap();
		instrumentsByExchange = new TreeMap();
		priceQs = new HashMap();
		optionPriceQs = new HashMap();
		specificStrikeFormats = new HashMap();
		strikeFormats = new HashMap();
		specificStrikeQs = new HashMap();
		strikeQs = new HashMap();
		formatOverrides = new HashMap();
		optionFormatOverrides = new HashMap();
		specialExpiryTranslations = new HashMap();
		continuationOverrides = new HashMap();
	}

	public void addPriceQ(String name, double priceQ)
	{
		priceQs.put(name, new Double(priceQ));
	}

	public void add(String instrumentCode, String eSignalName)
	{
		symbolByCode.put(instrumentCode, eSignalName);
	}

	public void addOptionPriceQ(String name, double priceQ)
	{
		optionPriceQs.put(name, new Double(priceQ));
	}

	public void addFormatDefinitionOverride(String name, String definition)
	{
		formatOverrides.put(name, definition);
	}

	public void addOptionFormatDefinitionOverride(String name, String definition)
	{
		optionFormatOverrides.put(name, definition);
	}

	public void addStrikeFormat(String name, String format)
	{
		int i;
		// A slash after the first character makes a specific entry keyed by the whole name. A
		// leading slash is dropped and the rest becomes a generic key, so "/X" is stored as X, and
		// a name with no slash is stored as is.
		if ((i = name.indexOf('/')) > 0)
			specificStrikeFormats.put(name, new DecimalFormat(format));
		else
			strikeFormats.put(i != 0 ? name : name.substring(1), new DecimalFormat(format));
	}

	public void addStrikeQ(String name, double strikeQ)
	{
		int i;
		// Same keying as addStrikeFormat.
		if ((i = name.indexOf('/')) > 0)
			specificStrikeQs.put(name, new Double(strikeQ));
		else
			strikeQs.put(i != 0 ? name : name.substring(1), new Double(strikeQ));
	}

	public void addSpecialExpiryTranslation(String specificInstrument, String translation)
	{
		int i;
		// Only "exchange/expiry" with a non-empty exchange is stored; anything else is ignored.
		if ((i = specificInstrument.indexOf('/')) > 0)
		{
			String exchange = specificInstrument.substring(0, i);
			String expiry = specificInstrument.substring(i + 1);
			getExpiryTranslations(exchange).put(expiry, translation);
		}
	}

	public void addContinuationDefinitionOverride(String name, String definition)
	{
		continuationOverrides.put(name, definition);
	}

	private Map getExpiryTranslations(String exchange)
	{
		Map retVal;
		// An unseen exchange gets a new empty map stored for it, so lookups also add entries.
		if (specialExpiryTranslations.containsKey(exchange))
			retVal = (Map)specialExpiryTranslations.get(exchange);
		else
		{
			retVal = new HashMap();
			specialExpiryTranslations.put(exchange, retVal);
		}
		return retVal;
	}

	public void add(Instrument instrument)
	{
		String code;
		// Instruments whose exchange and code were not registered through add(String, String) are
		// ignored.
		if (symbolByCode.containsKey(code = instrument.getExchange() + "/" + instrument.getInstrumentCode()))
		{
			String eSignalName = (String)symbolByCode.get(code);
			eSignalNameByInstrument.put(instrument, eSignalName);
			String name = instrument.getExchange() + "/" + instrument.getInstrumentName();
			// A later instrument with the same upper-cased name replaces the earlier one here.
			instrumentByName.put(name.toUpperCase(), instrument);
			SortedSet instruments;
			if ((instruments = (SortedSet)instrumentsByExchange.get(instrument.getExchange())) == null)
			{
				instruments = new TreeSet();
				instrumentsByExchange.put(instrument.getExchange(), instruments);
			}
			instruments.add(instrument);
		}
	}

	private boolean isInvalidExpiry(InstrumentExpiry.OptionType optionType, String exchage, String expiryDate)
	{
		Map expiryTranslations = getExpiryTranslations(exchage);
		String split[];
		// A spread "A-B" is valid only when both legs have the same length of 5 or 7; expiry
		// translations are not consulted for it.
		if ((split = splitExpiry(expiryDate)).length == 2)
		{
			int month0len = 0;
			int month1len = 0;
			if ((month0len = split[0].length()) != (month1len = split[1].length()) || month0len != 5 && month0len != 7)
				return true;
		} else
		if (split[0].startsWith("%"))
		{
			if (split[0].length() != 6 && split[0].length() != 8 || optionType != InstrumentExpiry.OptionType.NONE)
				return true;
		} else
		if (!expiryTranslations.containsKey(expiryDate) && split[0].length() != 5 && split[0].length() != 7)
			return true;
		return false;
	}

	private static String[] splitExpiry(String expiryDate)
	{
		int i;
		// Splits at the first hyphen only, so any further hyphens stay in the second part.
		if ((i = expiryDate.indexOf('-')) != -1)
		{
			String expiry0 = expiryDate.substring(0, i);
			String expiry1 = expiryDate.substring(i + 1);
			return (new String[] {expiry0, expiry1});
		} else
		{
			String expiry0 = expiryDate;
			return (new String[] {expiry0});
		}
	}

	public InstrumentExpiry getInstrumentExpiry(String expiryDetails)
	{
		String components[];
		// Three or five parts read as exchange/name/expiry with an optional option type and
		// strike; four or six mean the instrument name itself contains one slash, which moves the
		// expiry to index 3.
		if ((components = CommonUtils.split(expiryDetails, "/")).length == 3 || components.length == 5)
		{
			String name = components[0] + "/" + components[1];
			Instrument instrument;
			if ((instrument = (Instrument)instrumentByName.get(name.toUpperCase())) != null)
							{
								InstrumentExpiry instrumentExpiry;
									try
									{
											instrumentExpiry = components.length != 3 ? new InstrumentExpiry(instrument, components[2],
												InstrumentExpiry.OptionType.fromType(components[3]), Double.parseDouble(components[4])) : new InstrumentExpiry(instrument, components[2]);
									} catch (NumberFormatException e)
									{
											// A strike that Double.parseDouble cannot read is
											// reported as an invalid strike.
											throw new RuntimeException(components[4] + " invalid strike");
									}
								// A strike supplied with a type that resolves to NONE is rejected.
								if (instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE && components.length == 5)
									throw new RuntimeException(expiryDetails + " not an option");
								if (isInvalidExpiry(instrumentExpiry.getOptionType(), instrument.getExchange(), components[2]))
									throw new RuntimeException(components[2] + " invalid expiry");
								return instrumentExpiry;
							} else
			{
				throw new RuntimeException(name + " not mapped");
			}
		} else
			if (components.length == 4 || components.length == 6)
			{
				String name = components[0] + "/" + components[1] + "/" + components[2];
				Instrument instrument;
				if ((instrument = (Instrument)instrumentByName.get(name.toUpperCase())) != null)
				{
					InstrumentExpiry instrumentExpiry;
							try
							{
									instrumentExpiry = components.length != 4 ? new InstrumentExpiry(instrument, components[3],
										InstrumentExpiry.OptionType.fromType(components[4]), Double.parseDouble(components[5])) : new InstrumentExpiry(instrument, components[3]);
							} catch (NumberFormatException e)
							{
									throw new RuntimeException(components[5] + " invalid strike");
							}
					if (instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE && components.length == 6)
						throw new RuntimeException(expiryDetails + " not an option");
					if (isInvalidExpiry(instrumentExpiry.getOptionType(), instrument.getExchange(), components[3]))
							throw new RuntimeException(components[3] + " invalid expiry");
					return instrumentExpiry;
				} else
							throw new RuntimeException(name + " not mapped");
			} else
				throw new RuntimeException("can't parse " + expiryDetails);
	}

	private static String formatExpiryCode(String expiryDate, String suffix)
	{
		// Handles 5-character codes such as "MAR24" (letters MAR, year 24) and 7-character codes
		// with two extra leading characters.
		String monthPart = expiryDate.length() == 7 ? expiryDate.substring(0, 2) : "";
		String letterPart = expiryDate.length() == 7 ? expiryDate.substring(2, 5) : expiryDate.substring(0, 3);
		String yearPart = expiryDate.length() == 7 ? expiryDate.substring(5, 7) : expiryDate.substring(3, 5);
		String month = null;
		for (int m = 0; m < monthNames.length; m++)
		{
			if (!monthNames[m].equalsIgnoreCase(letterPart))
				continue;
			month = monthCodes[m];
			break;
		}

		// An unrecognised month name yields an empty string.
		if (month == null)
			return "";
		int monthNumber = 0;
		for (int m = 0; m < monthCodes.length; m++)
		{
			if (!monthCodes[m].equalsIgnoreCase(month))
				continue;
			monthNumber = m + 1;
			break;
		}

		// The two-digit year part is read as 20YY; non-digit text makes parseInt throw.
		int year = 2000 + Integer.parseInt(yearPart);
		GregorianCalendar cal = new GregorianCalendar();
		// The month is zero-based, hence the +1.
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		// Past expiries use the full year, near ones a single digit, far ones two digits
		String yearString = year - currentYear < 9 ? year <= currentYear && (year != currentYear || monthNumber < currentMonth) ? String.valueOf(year) : yearPart.substring(1) : yearPart;
		// These suffixes put the year first and append the two leading characters of a 7-character
		// code, so MAR with year string 4 gives H4 normally but 4H with a -ICE suffix.
		boolean mcSymbology = "-ICE".equalsIgnoreCase(suffix) || "-SGX".equalsIgnoreCase(suffix) || "-EEX".equalsIgnoreCase(suffix) || suffix.toUpperCase().startsWith("-LM");
		return mcSymbology ? yearString + month + monthPart : month + yearString;
	}

	public String getESignalSymbolName(InstrumentExpiry instrumentExpiry)
	{
		Instrument instrument = instrumentExpiry.getInstrument();
		String eSignalName = (String)eSignalNameByInstrument.get(instrument);
		String nameParts[];
		// The suffix is appended after the expiry part, not after the symbol.
		String symbolName = (nameParts = CommonUtils.split(eSignalName, "/"))[0];
		String suffix = nameParts.length == 1 ? "" : nameParts[1];
		String expiry = instrumentExpiry.getExpiryDate();
		String expirySplit[] = splitExpiry(expiry);
		String expiryOut[] = new String[expirySplit.length];
		for (int i = 0; i < expirySplit.length; i++)
			expiryOut[i] = (String)getExpiryTranslations(instrument.getExchange()).get(expirySplit[i]);
		// A translated single expiry replaces the month code as is.
		if (expirySplit.length == 1 && expiryOut[0] != null)
		{
			String cycleMonth = expiryOut[0];
			if (instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
				return symbolName + " " + cycleMonth + suffix;
			else
				return symbolName + " " + cycleMonth + instrumentExpiry.getOptionType().type() + formatStrike(instrumentExpiry) + suffix;
		} else
		if (expirySplit.length == 2 && instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
		{
			String cycle0 = formatExpiryCode(expirySplit[0], suffix);
			String cycle1 = formatExpiryCode(expirySplit[1], suffix);
			if (cycle0 == null || cycle1 == null)
				return "";
			// The symbol is repeated for the second leg and the suffix comes only at the end, e.g.
			// "SYM H4:SYMM4-X".
			return symbolName + " " + cycle0 + ":" + symbolName + cycle1 + suffix;
		} else
		if (expirySplit.length == 1 && expirySplit[0].startsWith("%") && instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
			return makeContinuationSymbolName(symbolName, suffix);
		if (expirySplit.length == 1)
		{
			expiry = formatExpiryCode(expiry, suffix);
			if (expiry == null)
				return "";
			if (instrumentExpiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
				return symbolName + " " + expiry + suffix;
			else
				return symbolName + " " + expiry + instrumentExpiry.getOptionType().type() + formatStrike(instrumentExpiry) + suffix;
		} else
		{
			return "";
		}
	}

	public InstrumentExpiry getContinuationForFuture(InstrumentExpiry instrumentExpiry)
	{
		// Only a single-leg, non-option, non-continuation future gets a continuation: its expiry
		// gains a % prefix, which getFutureForContinuation strips again.
		if (instrumentExpiry.getExpiryDate().startsWith("%"))
			return null;
		if (instrumentExpiry.getOptionType() != InstrumentExpiry.OptionType.NONE)
			return null;
		if (instrumentExpiry.getExpiryDate().contains("-"))
			return null;
		else
			return new InstrumentExpiry(instrumentExpiry.getInstrument(), "%" + instrumentExpiry.getExpiryDate());
	}

	public InstrumentExpiry getFutureForContinuation(InstrumentExpiry instrumentExpiry)
	{
		// Returns null for anything other than a single-leg, non-option continuation.
		if (!instrumentExpiry.getExpiryDate().startsWith("%"))
			return null;
		if (instrumentExpiry.getOptionType() != InstrumentExpiry.OptionType.NONE)
			return null;
		if (instrumentExpiry.getExpiryDate().contains("-"))
			return null;
		else
			return new InstrumentExpiry(instrumentExpiry.getInstrument(), instrumentExpiry.getExpiryDate().substring(1));
	}

	public String makeContinuationSymbolName(String symbol, String suffix)
	{
		String override;
		// The override is split on a slash: the first part goes before the suffix and any second
		// part after it. Without an override the first part is 1!, so symbol ABC with suffix -X
		// gives "%ABC 1!-X".
		if (continuationOverrides.containsKey(override = symbol + "/" + suffix))
			override = (String)continuationOverrides.get(override);
		else
			override = "1!/";
		String params[] = CommonUtils.split(override, "/");
		return "%" + symbol + " " + params[0] + suffix + (params.length == 1 ? "" : params[1]);
	}

	public Set getExchanges()
	{
		return instrumentsByExchange.keySet();
	}

	public Set getInstruments(String exchange)
	{
		// Null for an exchange that has no added instruments.
		return (Set)instrumentsByExchange.get(exchange);
	}

	public double getPriceQ(InstrumentExpiry expiry)
	{
		Instrument instrument = expiry.getInstrument();
		String symbol = (String)eSignalNameByInstrument.get(instrument);
		// Futures and options read separate tables keyed by eSignal name; a symbol in neither gets
		// 1.0.
		if (priceQs.containsKey(symbol) && expiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
			return ((Double)priceQs.get(symbol)).doubleValue();
		if (optionPriceQs.containsKey(symbol) && expiry.getOptionType() != InstrumentExpiry.OptionType.NONE)
			return ((Double)optionPriceQs.get(symbol)).doubleValue();
		else
			return 1.0D;
	}

	public FormatDefinition getFormatDefinitionOverride(InstrumentExpiry expiry)
	{
		Instrument instrument = expiry.getInstrument();
		String symbol = (String)eSignalNameByInstrument.get(instrument);
		if (formatOverrides.containsKey(symbol) && expiry.getOptionType() == InstrumentExpiry.OptionType.NONE)
			return parseFormatDefinition((String)formatOverrides.get(symbol));
		if (optionFormatOverrides.containsKey(symbol) && expiry.getOptionType() != InstrumentExpiry.OptionType.NONE)
			return parseFormatDefinition((String)optionFormatOverrides.get(symbol));
		else
			return null;
	}

	private static FormatDefinition parseFormatDefinition(String formatString)
	{
		// Accepts D or T followed by one precision, or two comma-separated precisions; T sets the
		// last FormatDefinition argument to true, and any other shape gives null.
		if (!formatString.startsWith("D") && !formatString.startsWith("T"))
			return null;
		String data = formatString.substring(1);
		String split[];
		if ((split = CommonUtils.split(data, ",")).length == 1)
		{
			int precision = CommonUtils.toInt((Object)split[0], 2);
			return new FormatDefinition(false, precision, precision, 1, 1, 1, formatString.startsWith("T"));
		}
		if (split.length == 2)
		{
			int precision0 = CommonUtils.toInt((Object)split[0], 2);
			int precision1 = CommonUtils.toInt((Object)split[1], 2);
			return new FormatDefinition(false, precision0, precision1, 1, 1, 1, formatString.startsWith("T"));
		} else
		{
			return null;
		}
	}

	private static String stripExchange(String name)
	{
		int i;
		// Returns the text after the first slash; with no slash the marker text becomes the lookup
		// key instead.
		if ((i = name.indexOf('/')) != -1)
			return name.substring(i + 1);
		else
			return "*** INVALID ***";
	}

	private String formatStrike(InstrumentExpiry expiry)
	{
		double strike = expiry.getStrikePrice();
		Instrument instrument = expiry.getInstrument();
		String eSignalName = (String)eSignalNameByInstrument.get(instrument);
		// Divides by the specific factor if there is one, otherwise by the generic one; a strike
		// of 12500 with factor 100 becomes 125.
		if (specificStrikeQs.containsKey(eSignalName))
			strike /= ((Double)specificStrikeQs.get(eSignalName)).doubleValue();
		else
		if (strikeQs.containsKey(stripExchange(eSignalName)))
			strike /= ((Double)strikeQs.get(stripExchange(eSignalName))).doubleValue();
		if (specificStrikeFormats.containsKey(eSignalName))
			return ((DecimalFormat)specificStrikeFormats.get(eSignalName)).format(strike);
		if (strikeFormats.containsKey(stripExchange(eSignalName)))
			return ((DecimalFormat)strikeFormats.get(stripExchange(eSignalName))).format(strike);
		// With no configured format, whole values print without a decimal point (125) and others
		// through Double.toString (12.5).
		if (Math.round(strike) == strike)
			return Integer.toString((int)strike);
		else
			return Double.toString(strike);
	}

}
