/*
 * Keeps the news manager's shared state in static fields and provides static helpers over that
 * state. loadCategories reads numbered group and category keys into a Swing tree model, and the
 * lookup and per-service model methods then read that model or the parallel group list. The
 * service list is fetched from the live chart session's news facet on first use and cached by
 * name. loadSettings fills the marked stories and the named, predefined and hot news filters from
 * session and initial properties, and saveSettings writes the marks and named filters back. Entity
 * decoding and server/local time shifting are stand-alone helpers.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsServerInfo;
import com.lanvofen.jmaf.news.NewsServerInfoObserver;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsService;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Utility Class for News related functionality
 */
public final class NewsUtils
{
    /**
     * Shared by every RootNodeObject to localize the tree root label.
     */
    private final static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Matches decimal entities only, such as "&#233;". Hex forms like "&#xE9;" are left as they
     * are.
     */
    private final static Pattern numericEntityPattern = Pattern.compile("\\&\\#\\d+\\;"); //$NON-NLS-1$ 
    
    /**
     * Keys built by storyKey, "<newsId>:<time in ms>", so a story counts as marked when an equal
     * key is present; duplicates collapse because it is a set.
     */
    private static Set markedNews = new HashSet();
    /**
     * Checked in order by matchesHotNews; starts with the single default filter added by the
     * static block at the end of the class and is replaced only when the initial properties define
     * hot news filters.
     */
    private static List hotNewsFilters = new ArrayList();
    /**
     * Filters from the initial properties in their numbered order; an entry is null where the
     * configured name was "-", so every reader skips null entries.
     */
    private static List predefinedFilters = new ArrayList();
    /**
     * User-defined filters keyed by name; being a TreeMap, names and values come out in ascending
     * name order, which also fixes the index each filter gets when saved.
     */
    private static Map namedCustomNews = new TreeMap();
    /**
     * Holds the same NewsCategoryGroup objects as the children of categoriesModel, in the same
     * order, so buildCategoryModel can iterate groups without walking the tree.
     */
    private static List categoryGroups = new ArrayList();
    /**
     * Stays null until loadCategories finds a "grpcnt" property; every lookup that walks it
     * dereferences it without a check.
     */
    private static DefaultTreeModel categoriesModel;
	/**
	 * Display name to category code; a name put twice keeps the value of its last put, so "Central
	 * Banks" ends up mapped to "n/cbk".
	 */
	private static Map categoryCodes;
    /**
     * Service name to ServiceInfo, filled lazily by loadServices; an empty map means "not loaded
     * yet".
     */
    private static Map services;

    /**
     * Fills the category code table once when the class is initialized; lookups through
     * getCategoryCode must match these names exactly, including case and any trailing spaces.
     */
    static
    {
        categoryCodes = new HashMap();
        categoryCodes.put("Block Trades", "n/blk");
        categoryCodes.put("Buybacks", "n/bbk");
        categoryCodes.put("Bond & Stock Ratings", "n/rtg");
        categoryCodes.put("Closing Market Comentary", "n/mkc");
        categoryCodes.put("IPO's", "n/ini");
        categoryCodes.put("Main Stock Mkt Commentary", "n/msm");
        categoryCodes.put("Major Market Moving Stocks", "n/mmm");
        categoryCodes.put("Market News", "n/mkt");
        categoryCodes.put("Stock Index Futures", "n/sif");
        categoryCodes.put("Stock News", "n/stk");
        categoryCodes.put("Stock Options", "n/sop");
        categoryCodes.put("Stock Pricing", "n/skp");
        categoryCodes.put("Stock Splits", "n/spl");
        categoryCodes.put("Stock Market Commentary", "n/smc");
        categoryCodes.put("World Stock Roundup", "n/wsr");
        categoryCodes.put("Acquisitions, Mergers & Takeovers", "n/tnm");
        categoryCodes.put("CEO Interviews", "n/ceo");
        categoryCodes.put("Corporate Actions", "n/cac");
        categoryCodes.put("Corporate Bonds", "n/cob");
        categoryCodes.put("Corporate News", "n/cnw");
        categoryCodes.put("Dividends", "n/div");
        categoryCodes.put("Earnings", "n/ern");
        categoryCodes.put("Earnings Projections", "n/erp");
        categoryCodes.put("IPO's", "n/ini");
        categoryCodes.put("Hot News", "n/hot");
        categoryCodes.put("Analyst's Comments", "n/anl");
        categoryCodes.put("Breaking News", "breaking_news");
        categoryCodes.put("Top Stories", "top_story");
        categoryCodes.put("Arts & Entertainment", "n/art");
        categoryCodes.put("Calendar of Events", "n/cal");
        categoryCodes.put("Crime", "n/crm");
        categoryCodes.put("DJN Special Reports", "n/djs");
        categoryCodes.put("Editorials & Columns", "n/edc");
        categoryCodes.put("General News", "n/gen");
        categoryCodes.put("Headlines of the Hour", "n/hoh");
        categoryCodes.put("International News", "n/int");
        categoryCodes.put("Major Newspaper Headlines", "n/hed");
        categoryCodes.put("Market News", "n/mkt");
        categoryCodes.put("Point of View", "n/pov");
        categoryCodes.put("Politics", "n/plt");
        categoryCodes.put("Sports", "n/spt");
        categoryCodes.put("Weather", "n/wth");
        categoryCodes.put("Bond & Stock Ratings", "n/rtg");
        categoryCodes.put("Bond News", "n/bon");
        // Replaced further down by the second "Central Banks" put.
        categoryCodes.put("Central Banks", "I/cbk");
        categoryCodes.put("Corporate Bonds", "n/cob");
        categoryCodes.put("Debt Futures", "n/dff");
        categoryCodes.put("Debt Options", "n/dop");
        categoryCodes.put("Eurobonds", "n/ebd");
        categoryCodes.put("European Central Bank", "n/ecb");
        categoryCodes.put("European Investment Bank", "n/eib");
        categoryCodes.put("European Union", "n/eec");
        categoryCodes.put("Exotic Foreign Exchange", "n/exc");
        categoryCodes.put("Foreign Exchange Commentary", "n/fxc");
        categoryCodes.put("Foreign Exchange News", "n/frx");
        categoryCodes.put("Interest Rate News", "n/fin");
        categoryCodes.put("Intraday Forex Interest Rate Tables", "n/ifx");
        categoryCodes.put("Money Market News", "n/mon");
        categoryCodes.put("Technical Analysis", "n/djta");
        categoryCodes.put("Central Banks", "n/cbk");
        categoryCodes.put("DJ Surveys & Forecasts", "n/djsv");
        categoryCodes.put("US Economic & Monetary Indicators", "n/emi");
        categoryCodes.put("US Economic Indicators, Forecasts & Analysis", "n/emj");
        categoryCodes.put("US Economic News, Trends & Analysis", "n/eco");
        categoryCodes.put("International Economic & Monetary Indicators ", "n/iei");
        categoryCodes.put("International Economic & Monetary News", "n/ien");
        categoryCodes.put("International Indicator Predictions", "n/iej");
        categoryCodes.put("AEX 25 Index Components", "I/aex");
        categoryCodes.put("Bank of New York ADR's", "I/xbny");
        categoryCodes.put("Brussels BEL 20 Index", "I/xb20");
        categoryCodes.put("Copenhagen SE KFX Index", "I/xkfx");
        categoryCodes.put("DJ Asian Titans Index Components", "I/xati");
        categoryCodes.put("DJ Global Titans Index Components", "I/xgti");
        categoryCodes.put("DJ Industrial Average Components", "I/xdji");
        categoryCodes.put("DJ Islamic Index", "I/xisl");
        categoryCodes.put("DJ Sector Titans Index - Financial", "I/xstf");
        categoryCodes.put("DJ Sector Titans Index - Technology", "I/xstx");
        categoryCodes.put("DJ Sector Titans Index - Telecomm", "I/xstt");
        categoryCodes.put("Frankfurt DAX 30 Index Components", "I/xdax");
        categoryCodes.put("Frankfurt Neuer Market Index Components", "I/xnmp");
        categoryCodes.put("Helsinki SE HEX Index", "I/xhex");
        categoryCodes.put("Hong Kong SE Hang Seng Index", "I/xhsg");
        categoryCodes.put("London FTSE 100 Components", "I/xfti");
        categoryCodes.put("Madrid SE IBEX 35", "I/xibex");
        categoryCodes.put("Milan MIB 30 Components", "I/xmib");
        categoryCodes.put("NASDAQ 100 Components", "I/xnq1");
        categoryCodes.put("Oslo SE OBX Total", "I/xobx");
        categoryCodes.put("Paris CAC 40 Components", "I/xca4");
        categoryCodes.put("S&P 500", "I/xsp5");
        categoryCodes.put("Stockholm SE SX All Share", "I/xsxa");
        categoryCodes.put("Stoxx 50 Components", "I/xst5");
        categoryCodes.put("Sydney SE All Ordinaries", "I/xord");
        categoryCodes.put("Tokyo SE Nikkei 225", "I/x225");
        categoryCodes.put("Vienna SE ATX", "I/xatx");
        categoryCodes.put("Zurich SE SMI", "I/xsmi");
        categoryCodes.put("Africa", "r/af");
        categoryCodes.put("Asia", "r/asi");
        categoryCodes.put("Austria", "r/au");
        categoryCodes.put("Belgium", "r/bel");
        categoryCodes.put("Canada", "r/cn");
        categoryCodes.put("China", "r/ch");
        categoryCodes.put("Denmark", "r/da");
        categoryCodes.put("Eastern Europe", "r/eeu");
        categoryCodes.put("Europe", "r/eu");
        categoryCodes.put("European Community", "r/ec");
        categoryCodes.put("Finland", "r/fi");
        categoryCodes.put("France", "r/fr");
        categoryCodes.put("Germany", "r/ge");
        // This key carries two trailing spaces, so "Hong Kong" without them finds no code.
        categoryCodes.put("Hong Kong  ", "r/hk");
        categoryCodes.put("India", "r/ii");
        categoryCodes.put("Ireland", "r/ei");
        categoryCodes.put("Italy", "r/ita");
        categoryCodes.put("Japan", "r/ja");
        categoryCodes.put("Malaysia", "r/my");
        categoryCodes.put("Middle East", "r/ml");
        categoryCodes.put("Netherlands", "r/nl");
        categoryCodes.put("North Korea", "r/kn");
        categoryCodes.put("Norway", "r/noy");
        categoryCodes.put("Poland", "r/pl");
        categoryCodes.put("Portugal", "r/po");
        categoryCodes.put("Scandinavia", "r/sca");
        categoryCodes.put("Singapore", "r/sn");
        categoryCodes.put("South Korea", "r/sk");
        categoryCodes.put("Spain", "r/sp");
        categoryCodes.put("Sweden", "r/sw");
        categoryCodes.put("Switzerland", "r/sz");
        categoryCodes.put("Taiwan", "r/tw");
        categoryCodes.put("United Kingdom", "r/uk");
        categoryCodes.put("United States", "r/us");
        categoryCodes.put("Western Europe", "r/weu");
        categoryCodes.put("Advertising", "I/adv");
        categoryCodes.put("Aerospace", "I/aro");
        categoryCodes.put("Airlines", "I/air");
        categoryCodes.put("Automobile Manufacturers", "I/aut");
        categoryCodes.put("Banking", "I/bnk");
        categoryCodes.put("Basic Materials", "I/bsc");
        categoryCodes.put("Beverages", "I/bvg");
        categoryCodes.put("Biotech", "I/btc");
        categoryCodes.put("Broadcasting", "I/brd");
        categoryCodes.put("Building Materials", "I/bld");
        categoryCodes.put("Casinos", "I/cno");
        categoryCodes.put("Chemicals", "I/chm");
        categoryCodes.put("Clothing & Fabrics", "I/clo");
        categoryCodes.put("Coal", "I/coa");
        categoryCodes.put("Communications Technology", "I/cmt");
        categoryCodes.put("Computers", "I/cpr");
        categoryCodes.put("Construction", "I/con");
        categoryCodes.put("Consumer Electronics", "I/cse");
        categoryCodes.put("Containers & Packaging", "I/ctr");
        categoryCodes.put("Cosmetics & Personal Care Products", "I/cos");
        categoryCodes.put("Distillers & Brewers", "I/dst");
        categoryCodes.put("Distributors", "I/dib");
        categoryCodes.put("Drug Manufacturers", "I/drg");
        categoryCodes.put("Drug Retailers & Wholesalers", "I/rtd");
        categoryCodes.put("Electrical Components & Equipment", "I/elq");
        categoryCodes.put("Electrical Utilities", "I/elc");
        categoryCodes.put("Employment Agencies", "I/eag");
        categoryCodes.put("Energy", "m/ene");
        categoryCodes.put("Engineering Firms", "I/enr");
        categoryCodes.put("Entertainment & Leisure", "I/ent");
        categoryCodes.put("Factory Equipment", "I/fac");
        categoryCodes.put("Film, Television & Music Production", "I/mov");
        categoryCodes.put("Financials", "m/fin");
        categoryCodes.put("Food Producers", "I/fod");
        categoryCodes.put("Food Retailers & Wholesalers", "I/fdr");
        categoryCodes.put("Footware", "I/fot");
        categoryCodes.put("Forest Products", "I/for");
        categoryCodes.put("Gas Utilities", "I/gas");
        categoryCodes.put("Healthcare Providers", "I/hea");
        categoryCodes.put("Household Appliances", "I/hpl");
        categoryCodes.put("Industrial", "I/idu");
        categoryCodes.put("Information & Online Services", "I/ias");
        categoryCodes.put("Insurance Companies", "I/ins");
        categoryCodes.put("Magazine Publishers", "I/mag");
        categoryCodes.put("Major Oil Companies", "I/oil");
        categoryCodes.put("Media", "I/med");
        categoryCodes.put("Medical & Biotech", "I/mtc");
        categoryCodes.put("Mining", "I/mng");
        categoryCodes.put("Mobil Communication Systems", "I/cts");
        categoryCodes.put("Mutual Funds", "I/zfu");
        categoryCodes.put("Newspaper Publishers", "I/nwp");
        categoryCodes.put("Oil Drilling", "I/drl");
        categoryCodes.put("Oil Field Equipment & Services", "I/oie");
        categoryCodes.put("Overseas Trading Companies", "I/ovs");
        categoryCodes.put("Paper Products", "I/pap");
        categoryCodes.put("Pharmaceutical Companies", "I/drg");
        categoryCodes.put("Pipelines", "I/pip");
        categoryCodes.put("Pollution Control / Waste Management", "I/pol");
        categoryCodes.put("Precious Metals", "I/pcs");
        categoryCodes.put("Publishing", "I/pub");
        categoryCodes.put("Real Estate Investments", "I/rea");
        categoryCodes.put("Recreational Products & Services", "I/rec");
        categoryCodes.put("Restaurants", "I/res");
        categoryCodes.put("Savings & Loans", "I/sal");
        categoryCodes.put("Secondary Oil Companies", "I/ois");
        categoryCodes.put("Securities Brokers", "I/scr");
        categoryCodes.put("Semiconductors", "I/sem");
        categoryCodes.put("Shipbuilders", "I/shp");
        categoryCodes.put("Software", "I/sof");
        categoryCodes.put("Retail - Broadline", "I/rtb");
        categoryCodes.put("Retail - Speciality", "I/rts");
        categoryCodes.put("Sporting Goods", "I/sgd");
        categoryCodes.put("Steel", "I/stl");
        categoryCodes.put("Technology", "m/tec");
        categoryCodes.put("Textiles & Apparel", "I/tex");
        categoryCodes.put("Tobacco", "I/tob");
        categoryCodes.put("Toy Manufacturers", "I/tmf");
        categoryCodes.put("Transportation Equipment", "I/trq");
        categoryCodes.put("Telecoms", "I/tel");
        categoryCodes.put("Utilities", "m/uti");
        categoryCodes.put("Water Utilities", "I/wat");
        categoryCodes.put("Analyst Poll", "n/apl");
        categoryCodes.put("Asia Stock Focus", "p/55122");
        categoryCodes.put("Asset Class", "p/70779");
        categoryCodes.put("Before the Bell", "p/70689");
        categoryCodes.put("Charting Europe", "p/1109");
        categoryCodes.put("Charting Markets", "p/1069");
        categoryCodes.put("European Equity Index Technicals", "p/5041");
        categoryCodes.put("European Morning Briefing", "p/1101");
        categoryCodes.put("European Stock Comment", "p/53014");
        categoryCodes.put("Focus", "p/5008");
        categoryCodes.put("Fund Manager", "p/70726");
        categoryCodes.put("Something Ventured", "p/70713");
        categoryCodes.put("The Bottom Line", "p/5008");
        categoryCodes.put("The Skeptic", "p/5090");
        categoryCodes.put("Wall Street Journal Features", "n/wls");
        categoryCodes.put("Closing Market Commentary", "n/mkc");
        categoryCodes.put("Energy Commentary", "n/egy");
        categoryCodes.put("Fixed Income Commentary", "n/fxi");
        categoryCodes.put("Foreign Exchange Commentary", "n/fxc");
        categoryCodes.put("Market Reports", "n/mkt");
        categoryCodes.put("Market Summaries", "n/sum");
        categoryCodes.put("Stock Market Commentary", "n/smc");
        categoryCodes.put("Market Talk", "n/almt");
        categoryCodes.put("Market Talk Asia", "n/asmt");
        categoryCodes.put("Market Talk Europe", "p/5005");
        categoryCodes.put("Market Talk US", "p/80000");
        categoryCodes.put("UK Day", "n/udy");
        // Created empty here so that loadServices can use isEmpty as its loaded flag.
        services = new HashMap();
    }

    /**
     * The RootNodeObject user object lets tree walks tell the root apart from group and category
     * nodes by type.
     */
    private static DefaultMutableTreeNode createRootNode()
    {
        return new DefaultMutableTreeNode(new RootNodeObject());
    }

    /**
     * Load news categories from the properties
     *
     * @param props the Properties to load from
     */
    public static void loadCategories(LCSessionProperties props)
    {
        // A missing count leaves categoriesModel and categoryGroups exactly as they were, so a
        // failed load does not wipe an earlier good one.
        int grpcnt = props.getInt("grpcnt", -1);
        if(grpcnt == -1)
            return; //  something is wrong

        DefaultMutableTreeNode root = createRootNode();
        // Cleared only after the count check passes so that the list and the new tree are rebuilt
        // together and stay parallel.
        categoryGroups.clear();
        for(int i = 0; i < grpcnt; i++)
        {
            // Keys read per group are grp<i>.id, grp<i>.title, grp<i>.services and grp<i>.catcnt;
            // categories use grp<i>.cat<j>.id and .title.
            String prefix = "grp" + i + ".";
            NewsCategoryGroup grp = new NewsCategoryGroup(props.getProperty(prefix + "id"),
                                                          props.getProperty(prefix + "title"));
            DefaultMutableTreeNode grpNode = new DefaultMutableTreeNode(grp);
            // A comma list such as "DJ,DN" becomes {"DJ","DN"}; when the key is absent, "" splits
            // to a single empty string, so the group matches no real service name.
            grp.setServices(props.getProperty((prefix + "services"), "").split(","));
            // A missing catcnt yields a group with no categories rather than an error.
            int catcnt = props.getInt(prefix + "catcnt", 0);
            for(int j = 0; j < catcnt; j++)
            {
                String prefix2 = prefix + "cat" + j + ".";
                NewsCategory cat = new NewsCategory(props.getProperty(prefix2 + "id"),
                                                    props.getProperty(prefix2 + "title"));
                DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(cat);
                // The list order equals the tree child order; getGroupByCategoryIds compares ids
                // position by position against this list.
                grp.newsCategories.add(cat);
                // The back-reference lets isNodeInService find a category's group from the node
                // alone.
                cat.setNewsCategoryGroup(grp);
                grpNode.add(catNode);
            }
            categoryGroups.add(grp);
            root.add(grpNode);
        }

        // Assigned last, so readers see either the previous model or a fully built new one.
        categoriesModel = new DefaultTreeModel(root);
    }

    /**
     * Return all the topics (top level news categories) that
     * are not of the industry or region type.
     *
     * @return the list of top level news categories
     */
    public static NewsCategoryGroup[] getTopics()
    {
        // Requires loadCategories to have run successfully, because categoriesModel is otherwise
        // null.
        DefaultTreeModel model = categoriesModel;
        TreeNode root = (TreeNode) model.getRoot();
        int cnt = root.getChildCount();
        List matches = new LinkedList();
        for(int i = 0; i < cnt; i++)
        {
            DefaultMutableTreeNode grpNode = (DefaultMutableTreeNode) root.getChildAt(i);
            NewsCategoryGroup grp = (NewsCategoryGroup) grpNode.getUserObject();
            String grpId = grp.getId();

            // Only direct children of the root are examined, and the groups with ids "indust" and
            // "reg" (exact, case-sensitive) are left out; everything else keeps its loaded order.
            if("indust".equals(grpId) || "reg".equals(grpId))
                continue;   //  skip those...
            matches.add(grp);
        }
        // A tree with no qualifying groups yields an empty array, never null.
        return (NewsCategoryGroup[]) matches.toArray(new NewsCategoryGroup[matches.size()]);
    }

    /**
     * Return categories for a specified topic
     *
     * @param topicId the topic id to get the categories for
     * @return the array of categories found
     */
    public static NewsCategory[] getCategories(String topicId)
    {
        // The id is matched case-insensitively through getGroupById, so "INDUST" and "indust" find
        // the same group.
        NewsCategoryGroup grp = getGroupById(topicId);
        if(grp != null)
        {
            List cats = grp.getNewsCategories();
            return (NewsCategory[]) cats.toArray(new NewsCategory[cats.size()]);
        }
        else
        {
            return new NewsCategory[0]; //  empty for no match
        }
    }

    /**
     * Get the code belonging to the specified category name
     */
    public static String getCategoryCode(String catName)
    {
        // Null or empty names short-circuit to null, the same result as an unknown name.
        if(CommonUtils.isEmpty((Object) catName))
            return null;
        return (String) categoryCodes.get(catName);
    }

    /**
     * Build a category tree model specific to a service
     *
     * @param serviceName the name of the desired news service
     * @return the DefaultTreeModel for this service
     */
    public static DefaultTreeModel buildCategoryModel(String serviceName)
    {
        //  Build the category model for the desired service
        DefaultMutableTreeNode rootNode = createRootNode();
        // Walks the loaded group list rather than the full tree, so the result keeps load order
        // and omits groups whose services list lacks serviceName.
        Iterator iter = categoryGroups.iterator();
        while(iter.hasNext())
        {
            NewsCategoryGroup grp = (NewsCategoryGroup) iter.next();
            if(groupHasService(grp, serviceName))
            {
                // New nodes wrap the same group and category objects, so the returned model shares
                // them with categoriesModel while its tree structure is independent.
                DefaultMutableTreeNode parentNode = new DefaultMutableTreeNode(grp);
                List grpCats = grp.getNewsCategories();
                Iterator iter2 = grpCats.iterator();
                while(iter2.hasNext())
                {
                    NewsCategory category = (NewsCategory) iter2.next();

                    parentNode.add(new DefaultMutableTreeNode(category));
                }

                rootNode.add(parentNode);
            }
        }

        return new DefaultTreeModel(rootNode);
    }

    /**
     * Check if the specified DefaultMutableTreeNode is found
     * under the serviceName specified.
     *
     * @param node the node to check
     * @param serviceName the service to check
     * @return true if the displayed node exists in the service
     */
    public static boolean isNodeInService(DefaultMutableTreeNode node, String serviceName)
    {
        // A null node, the root node or any node whose user object is neither a category nor a
        // group answers false.
        if(node != null)
        {
            Object obj = node.getUserObject();
            NewsCategoryGroup grp = null;
            // A category node is judged by the services of the group it was loaded under, set
            // during loadCategories.
            if(obj instanceof NewsCategory)
            {
                NewsCategory cat = (NewsCategory) obj;
                grp = cat.getNewsCategoryGroup();
            }
            if(obj instanceof NewsCategoryGroup)
            {
                grp = (NewsCategoryGroup) obj;
            }
            if(grp != null)
            {
                return groupHasService(grp, serviceName);
            }
        }
        return false;
    }
    
    /**
     * Case-sensitive exact match against the group's service list; serviceName must not be null
     * because equals is called on it.
     */
    private static boolean groupHasService(NewsCategoryGroup grp, String serviceName)
    {
        //  service check
        String[] services = grp.getServices();

        for(int i = 0, n = services.length; i < n; i++)
        {
            if(serviceName.equals(services[i]))
                return true;
        }

        //  no matches, so skip
        return false;
    }

    /**
     * Return the NewsCategoryGroup with the specified id.
     *
     * @param id the NewsCategoryGroup id to search for
     * @return the matching NewsCategoryGroup or null if not found
     */
    public static NewsCategoryGroup getGroupById(String id)
    {
        // Preorder visits the root, then each group followed by its categories; the instanceof
        // check skips the root and category nodes, and the first matching group wins.
        Enumeration enum2 = ((DefaultMutableTreeNode) categoriesModel.getRoot()).preorderEnumeration();
        while(enum2.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enum2.nextElement();
            if(node.getUserObject() instanceof NewsCategoryGroup)
            {
                NewsCategoryGroup grp = (NewsCategoryGroup) node.getUserObject();
                // equalsIgnoreCase returns false for a null id, so a null search simply finds
                // nothing.
                if(grp.getId().equalsIgnoreCase(id))
                    return grp;
            }
        }

        return null;
    }

    /**
     * Return the NewsCategoryGroup with the specified title display.
     *
     * @param title the NewsCategoryGroup title text to search for
     * @return the matching NewsCategoryGroup or null if not found
     */
    public static NewsCategoryGroup getGroupByTitle(String title)
    {
        // Same walk as getGroupById but compares the display title case-insensitively.
        Enumeration enum2 = ((DefaultMutableTreeNode) categoriesModel.getRoot()).preorderEnumeration();
        while(enum2.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enum2.nextElement();
            if(node.getUserObject() instanceof NewsCategoryGroup)
            {
                NewsCategoryGroup grp = (NewsCategoryGroup) node.getUserObject();
                if(grp.getTitle().equalsIgnoreCase(title))
                    return grp;
            }
        }

        return null;
    }

    /**
     * Return the matching NewsCategoryGroup that contains categories
     * with the specified ids.
     *
     * @param ids the ids of the NewsCategory objects found in the desired NewsCategoryGroup
     * @return the matching NewsCategoryGroup or null if not found
     */
    public static NewsCategoryGroup getGroupByCategoryIds(String[] ids)
    {
        // Only groups are tested; a group matches when its category ids equal the given ids in
        // count, order and (ignoring case) value.
        Enumeration enum2 = ((DefaultMutableTreeNode) categoriesModel.getRoot()).preorderEnumeration();
        while(enum2.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enum2.nextElement();
            if(node.getUserObject() instanceof NewsCategoryGroup)
            {
                NewsCategoryGroup grp = (NewsCategoryGroup) node.getUserObject();
                List cats = grp.getNewsCategories();
                // A count mismatch rules a group out before any id comparison; an empty ids array
                // therefore matches the first group that has no categories.
                if(cats.size() != ids.length)
                    continue;   //  skip
                boolean match = true;   //  assume match
                // Order-sensitive: {"a","b"} matches a group whose categories are a then b, but
                // not b then a.
                for(int i = 0; i < ids.length; i++)
                {
                    if(!ids[i].equalsIgnoreCase(((NewsCategory) cats.get(i)).getId()))
                    {
                        match = false;
                        break;
                    }
                }
                if(match)
                {
                    //  found a match
                    return grp;
                }
            }
        }

        return null;
    }

    /**
     * Return the NewsCategory object with the specified id.
     *
     * @param id the NewsCategory id to search for
     * @return the matching NewsCategory or null if not found
     */
    public static NewsCategory getCategoryById(String id)
    {
        // Finds the first category in preorder whose id matches case-insensitively, searching
        // across all groups.
        Enumeration enum2 = ((DefaultMutableTreeNode) categoriesModel.getRoot()).preorderEnumeration();
        while(enum2.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enum2.nextElement();
            if(node.getUserObject() instanceof NewsCategory)
            {
                NewsCategory cat = (NewsCategory) node.getUserObject();
                if(cat.getId().equalsIgnoreCase(id))
                    return cat;
            }
        }

        return null;
    }

    /**
     * Return the DefaultTreeModel that contains all the
     * categories and category groups.
     *
     * @return the built DefaultTreeModel or null is empty
     */
    public static DefaultTreeModel getAllCategoriesModel()
    {
        // Null until loadCategories has succeeded.
        return categoriesModel;
    }

    /**
     * This internal method is used to lazy-load all
     * registered services.
     */
    private static void loadServices()
    {
        //  Lazy-load services if it's not already loaded!
        if(services.isEmpty())
        {
            // Needs the live chart session to expose a NewsSession facet; the server info request
            // passes an observer that overrides nothing.
            LiveChartState state = LiveChartState.getInstance();
            NewsSession newsSession = (NewsSession) state.getSession().getFacet(NewsSession.class);
            NewsServerInfo info = newsSession.getServerInfo(new NewsServerInfoObserver[] {
                new NewsServerInfoObserver() {
                }
            });

            // Only values that are StandardNewsService instances become entries; others are
            // ignored.
            Object[] serviceObjects = info.getValues(StandardNewsAttributes.newsServiceAttribute);
            if(serviceObjects != null)
            {
                for(int i = 0, n = serviceObjects.length; i < n; i++)
                {
                    Object service = serviceObjects[i];
                    if(service instanceof StandardNewsService)
                    {
                        StandardNewsService info1 = (StandardNewsService) service;
                        ServiceInfo service2 = new ServiceInfo(info1);
                        // Keyed by service name, so a repeated name keeps the last one seen; if no
                        // service is stored the map stays empty and the server is asked again on
                        // the next call.
                        services.put(info1.getName(), service2);
                    }
                }
            }
        }
    }

    /**
     * Return an array of all registered ServiceInfo objects
     *
     * @return the array of ServiceInfo objects
     */
    public static ServiceInfo[] getAllServices()
    {
        loadServices(); //  check services list

        // HashMap values come back in no defined order.
        return (ServiceInfo[]) services.values().toArray(new ServiceInfo[services.size()]);
    }

    /**
     * Return the ServiceInfo for the given service name.
     *
     * @param serviceName the name of the news service
     * @return the service info for the specified service name
     */
    public static ServiceInfo getServiceInfo(String serviceName)
    {
        loadServices(); //  check services list

        // Returns null for an unknown name, and also when no services could be loaded.
        return (ServiceInfo) services.get(serviceName);
    }
    
    /**
     * Return the description for the service specified
     *
     * @param serviceName the name of the service
     * @return the description for the service
     */
    public static String getServiceDescription(String serviceName)
    {
        loadServices(); //  check services list

        // Delegates the lookup, so an unknown service gives null instead of a description.
        ServiceInfo info = getServiceInfo(serviceName);
        if(info != null)
        {
            return info.getService().getDescription();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Filter the given list of service names and
     * return found known services.
     *
     * @param serviceNames the list of service names to check
     * @return the list of known service names
     */
    public static Object[] filterKnownServices(Object[] serviceNames)
    {
        loadServices(); //  check services list

        // Null and empty inputs are returned as they are, not as a new array.
        if((serviceNames == null) || (serviceNames.length == 0))
            return serviceNames;

        //  check for matches against known services list
        Set newServiceNames = new HashSet();
        // Each entry is compared through toString against the loaded service names; collecting
        // into a HashSet drops duplicates and loses the input order.
        for(int i = 0, n = serviceNames.length; i < n; i++)
        {
            Object serviceName = serviceNames[i];
            if(services.containsKey(serviceName.toString()))
            {
                newServiceNames.add(serviceName);
            }
        }
        return newServiceNames.toArray();
    }

    /**
     *  Build the key under which a news story is marked.
     */
    private static String storyKey(NewsStory newsStory)
    {
        // The id and time are read from the story's standard fields; either may be absent.
        Long newsId = (Long) newsStory.getValue(StandardNewsFields.newsIdField);
        DateTime time = (DateTime) newsStory.getValue(StandardNewsFields.timeField);
        // For id 123 and a time of 63,000,000,000,000 ms the key is "123:63000000000000"; without
        // a time the current System.currentTimeMillis value is used in its place.
        return CommonUtils.stringOrDefault(newsId, "") //$NON-NLS-1$
                + ":" + (time != null ? time.getTotalMilliseconds() : System.currentTimeMillis()); //$NON-NLS-1$
    }

    /**
     *  Record the newsStory so it is marked.
     */
    public static void markNews(NewsStory newsStory)
    {
        // Null stories are ignored, and marking an already marked story changes nothing because
        // the set holds equal keys once.
        if (newsStory != null)
            markedNews.add(storyKey(newsStory));
    }

    /**
     * Remove the specified news record from the marked list
     */
    public static void unmarkNews(NewsStory newsStory)
    {
        if (newsStory != null)
            markedNews.remove(storyKey(newsStory));
    }

    /**
     * Check if a news story is marked.
     */
    public static boolean isMarked(NewsStory newsStory)
    {
        if (newsStory == null)
            return false;

        // Membership depends only on the recomputed key, so a story object that is a different
        // instance but carries the same id and time counts as marked.
        if (markedNews.contains(storyKey(newsStory)))
            return true;

        return false;
    }

    
    /**
     * Check if a news story matches any of the HotNewsFilters.
     */
    public static boolean matchesHotNews(NewsStory story)
    {
        // Filters are tried in list order and the first that matches ends the search; with no
        // filters or a null story the result is false.
        for(Iterator iter = hotNewsFilters.iterator(); iter.hasNext();)
        {
            HotNewsFilter filter = (HotNewsFilter) iter.next();

            boolean match = false;
            // A null story leaves match false and the loop moves on to the next filter.
            if(story != null)
            {
                // The story time is in milliseconds since 0001-01-01, which is why now is shifted
                // by the same constant.
                ConstDateTime time = (DateTime) story.getValue(StandardNewsFields.timeField);
                //  milliseconds from 0001-01-01 to the Unix epoch
                long now = 62135596800000L + System.currentTimeMillis();
                // A filter with validMillis of 0 or less skips the age check, as does a story
                // without a time.
                if(time != null && filter.validMillis > 0)
                {
                    // With the default 2880-minute filter, validMillis is 172,800,000; a story 3
                    // days old has an age of 259,200,000 ms, so this filter is skipped.
                    if(now - time.getTotalMilliseconds() > filter.validMillis)
                        continue; //  not valid, too old
                }
                
                // Both service and category are lowercased before comparison, matching the
                // lowercased service names stored by HotNewsFilter.
                String serviceName = CommonUtils.stringOrDefault(story.getValue(StandardNewsFields.serviceField), "").toLowerCase();
                String catName = CommonUtils.stringOrDefault(story.getValue(StandardNewsFields.categoryField), "").toLowerCase();
                 
                // An empty service set means the filter applies to stories from any service.
                if(filter.services.size() == 0 || filter.services.contains(serviceName))
                {
                    // String.matches must match the whole category string, which is why patterns
                    // such as the default are wrapped in ".*".
                    if(catName != null && catName.matches(filter.categoryPattern))
                    {
                        match = true;
                    }
                }
            }

            if(match)
                return true;
        }
        return false;
    }

    /**
     * Check if a marked news string should be removed based
     * on how long ago it was marked. 
     * 
     * If the mark is older then 30 days, it can be 
     * removed.
     */
    private static boolean isStaleMark(String story)
    {
        // Parses the part after the first colon as milliseconds since 0001-01-01 and compares it
        // with the current time on the same scale.
        if (story == null)
            return true;

        int colon = story.indexOf(':');
        // A colon at index 0, meaning nothing before it, or no colon at all makes the mark stale.
        if (colon > 0)
        {
            try
            {
                long oldMs = Long.parseLong(story.substring(colon + 1));
                //  milliseconds from 0001-01-01 to the Unix epoch
                long nowMs = System.currentTimeMillis() + 62135596800000L;
                long deltaMs = nowMs - oldMs;

                // The limit is 30 * 86,400,000 = 2,592,000,000 ms; a mark exactly 30 days old is
                // kept and anything older is stale.
                if (deltaMs > 30L * 24 * 60 * 60 * 1000) // 30 day
                    return true;
                else
                    return false;
            }
            catch (NumberFormatException nfEx)
            {
                // A suffix that is not a long, including one that overflows, is treated as stale
                // so it gets dropped on save.
                return true;
            }
        }
        else
            return true;
    }

    /**
     * Return the set of marked news strings
     */
    public static Set getMarkedNews()
    {
        // Returns the live set itself, so callers that change it change the marks directly.
        return markedNews;
    }
    
    public static String[] getNamedCustomNewsNames()
    {
        // The names come out in the TreeMap's ascending order.
        String[] names = new String[namedCustomNews.size()];
        int i=0;
        for(Iterator iter = namedCustomNews.keySet().iterator(); iter.hasNext(); i++)
        {
            String key = (String) iter.next();
            names[i] = key;
        }
        
        return names;
    }
    
    public static Collection getNamedCustomNews()
    {
        // A snapshot copy in name order; changing it does not touch the stored filters.
        return new ArrayList(namedCustomNews.values());
    }
    
    public static Collection getPredefinedCustomFilters()
    {
        // The copy keeps any null entries left by "-" placeholders.
        return new ArrayList(predefinedFilters);
    }
    
    public static NamedCustomNewsFilterInfo getNamedFilter(String key)
    {
        // A user-defined filter shadows a predefined filter of the same name; predefined ones are
        // searched only when no named filter exists.
        NamedCustomNewsFilterInfo info = (NamedCustomNewsFilterInfo) namedCustomNews.get(key);
        if (info == null)
        {
            for (Iterator iter = predefinedFilters.iterator(); iter.hasNext(); )
            {
                NamedCustomNewsFilterInfo filter = (NamedCustomNewsFilterInfo) iter.next();
                // Null placeholders are skipped and the first predefined filter whose name matches
                // exactly is returned.
                if (filter != null && key.equals(filter.getName()))
                {
                    return filter;
                }
            }
        }
        return info;
    }
    
    /**
     * Check if this name is found in the predefined custom filters
     */
    public static boolean hasPredefinedFilter(String filtername)
    {
        for (Iterator iter = predefinedFilters.iterator(); iter.hasNext(); )
        {
            NamedCustomNewsFilterInfo filter = (NamedCustomNewsFilterInfo) iter.next();
            if (filter != null && filtername.equals(filter.getName()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Return true if the given name is used for a NamedCustomNewsFilterInfo
     *
     * @return true if the name is already in use
     */
    public static boolean hasNamedFilter(String filtername)
    {
        // Only the user-defined filters are consulted; a predefined filter of the same name
        // returns false here.
        if (namedCustomNews.get(filtername) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Add the NamedCustomNewsFilterInfo with the specified name
     */
    public static void addNamedFilter(NamedCustomNewsFilterInfo info)
    {
        if (info != null)
        {
            // An existing filter with the same name is replaced.
            namedCustomNews.put(info.getName(), info);
        }
    }

    public static void removeNamedFilter(String name)
    {
        // Predefined filters are not affected; removing an absent name does nothing.
        namedCustomNews.remove(name);
    }

    /**
     * Replace &#<num>; char entities in str with the character this entity represents
     * and return the result.
     */

    public static String decodeNumericEntities(String str)
    {
        // Decimal entities are replaced one at a time, left to right, until none remain.
        if (str == null)
        {
            return null;
        }
        Matcher matcher;
        // The matcher is rebuilt from the start of the string after every replacement, so a
        // decoded '&' can form a new entity. For example "&#38;#65;" becomes "&#65;" and then "A".
        while ((matcher = numericEntityPattern.matcher(str)).find())
        {
            int start = matcher.start();
            int end = matcher.end();
            // start + 2 skips "&#" and end - 1 drops ";", leaving only the digits; digit runs
            // beyond int range make parseInt throw NumberFormatException.
            int entityNumber = Integer.parseInt(str.substring(start + 2, end - 1));
            // The cast keeps only the low 16 bits, so "&#65601;" decodes to 65601 - 65536 = 65,
            // the letter "A".
            char decodedChar = (char) entityNumber;
            // The string grows or shrinks here, which is why the matcher is rebuilt on the new
            // string each pass.
            str = str.substring(0, start) + decodedChar + str.substring(end);
        }
        return str;
    }

    /**
     * Converts a server time to a local (ie client) time.
     *
     * @param serverTime - the server time
     * @return the local time
     */
    public static DateTime toLocalTime(DateTime serverTime)
    {
        // When the state's time zone setting equals 2 the copy is returned unchanged.
        LiveChartState state = LiveChartState.getInstance();
        DateTime localTime = new DateTime(serverTime);
        // Otherwise the JVM default zone offset and daylight offset, taken for the current moment
        // rather than for serverTime, are added.
        if (state.getTimeZone() != 2)
        {
            // With a +1 h zone offset and +1 h daylight offset, 7,200,000 ms are added.
            localTime.setTo(serverTime.getTotalMilliseconds() + Calendar.getInstance()
                    .get(Calendar.ZONE_OFFSET)
                    + Calendar.getInstance().get(Calendar.DST_OFFSET));
        }

        return localTime;
    }

    /**
     * Converts a local time (ie client) to a server time
     *
     * @param localTime - the local time
     * @return the server time
     */
    public static DateTime toServerTime(DateTime localTime)
    {
        LiveChartState state = LiveChartState.getInstance();
        DateTime serverTime = new DateTime(localTime);
        if (state.getTimeZone() != 2)
        {
            // Subtracts the same two offsets that toLocalTime adds, so with the same setting and
            // offsets the two calls cancel out.
            serverTime.setTo(localTime.getTotalMilliseconds()
                    - Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                    - Calendar.getInstance().get(Calendar.DST_OFFSET));
        }

        return serverTime;
    }
    
    /**
     * Load News Manager settings from the properties
     */
    public static void loadSettings(LCSessionProperties props)
    {
        //  Marked News
        markedNews.clear();
        // Marks are stored as one comma-separated string of storyKey values, as written by
        // saveSettings; the set was cleared first so old marks do not survive a reload.
        String[] marked = CommonUtils.split(props.getProperty("global.news.markednews"), ","); //$NON-NLS-1$
        for (int i=0, len=marked.length; i<len; i++)
        {
            String rec = marked[i];
            if (rec != null)
                markedNews.add(rec);
        }

        //  Named Custom News
        namedCustomNews.clear();
        // Named filters are read from global.news.namedfilters<i>. sub-properties, the same
        // indexed layout saveSettings writes.
        int cnt = props.getInt("global.news.namedfilters.count", 0); //$NON-NLS-1$
        for(int i = 0; i < cnt; i++)
        {
            // Entries without a "type" key, or whose type lacks the "NAMED:" prefix, are skipped
            // silently.
            LCSessionProperties subProps = props.getSubProperties("global.news.namedfilters" + i + "."); //$NON-NLS-1$ //$NON-NLS-2$
            if(subProps.containsKey("type")) //$NON-NLS-1$
            {
                String type = subProps.getProperty("type", ""); //$NON-NLS-1$ //$NON-NLS-2$

                if(type.startsWith("NAMED:")) //$NON-NLS-1$
                {
                    // 6 is the length of "NAMED:", so "NAMED:Energy" yields the name "Energy"; a
                    // later entry with the same name replaces an earlier one.
                    String name = type.substring(6);
                    NamedCustomNewsFilterInfo info = new NamedCustomNewsFilterInfo(name);
                    info.loadSessionProperties(subProps);
                    namedCustomNews.put(name, info);
                }
            }
        }
        
        //  load predefined custom filters and predefined hot news filters
        LCSessionProperties predefProps = LiveChartState.getInstance().getLcPadContainer().getInitialProperties();
        //  Predefined Filters
        predefinedFilters.clear();
        // Predefined filters come from the pad container's initial properties, not from the
        // session props passed in, and are read in the same indexed layout.
        cnt = predefProps.getInt("predef.news.namedfilters.count", 0); //$NON-NLS-1$
        for(int i = 0; i < cnt; i++)
        {
            LCSessionProperties subProps = predefProps.getSubProperties("predef.news.namedfilters" + i + "."); //$NON-NLS-1$ //$NON-NLS-2$
            if(subProps.containsKey("type")) //$NON-NLS-1$
            {
                String type = subProps.getProperty("type", ""); //$NON-NLS-1$ //$NON-NLS-2$

                if(type.startsWith("NAMED:")) //$NON-NLS-1$
                {
                    String name = type.substring(6);
                    NamedCustomNewsFilterInfo info = null;
                    // A name of "-" keeps its slot in the list as a null entry, which every reader
                    // of predefinedFilters skips.
                    if(!"-".equals(name)) //$NON-NLS-1$
                    {
                        info = new NamedCustomNewsFilterInfo(name);
                    }
                    if(info != null)
                        info.loadSessionProperties(subProps);
                    predefinedFilters.add(info);
                }
            }
        }

        //  Hot News Filters
        cnt = predefProps.getInt("predef.news.hotnewsfilters.count", 0); //$NON-NLS-1$
        // The list is cleared only when at least one hot news filter is configured; otherwise the
        // default filter from the static block stays in effect.
        if(cnt > 0)
        {
            hotNewsFilters.clear();
        }
        for(int i = 0 ; i < cnt; i++)
        {
            String service = predefProps.getProperty("predef.news.hotnewsfilters" + i + ".service", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String catPattern = predefProps.getProperty("predef.news.hotnewsfilters" + i + ".category", ""); //$NON-NLS-1$ //$NON-NLS-2$
            int validMins = predefProps.getInt("predef.news.hotnewsfilters" + i + ".validfor", 0); //$NON-NLS-1$ //$NON-NLS-2$
            // Entries with an empty category pattern are skipped; a missing service or validfor
            // key defaults to "" or 0.
            if(!CommonUtils.isEmpty((Object) catPattern))
            {
                HotNewsFilter filter = new HotNewsFilter(service, catPattern, validMins);
                hotNewsFilters.add(filter);
            }
        }
    }

    /**
     * Persist News Manager settings to the properties
     */
    public static void saveSettings(LCSessionProperties props)
    {
        //  Marked News
        StringBuffer markedNews = new StringBuffer();
        // Only marks that are not stale are written; each is followed by a comma, so the saved
        // string ends with one.
        for (Iterator iter = getMarkedNews().iterator(); iter.hasNext(); )
        {
            String story = (String) iter.next();
            if (!isStaleMark(story))
                markedNews.append(story).append(","); //$NON-NLS-1$
        }
        // The local StringBuffer shadows the static markedNews field and is stored as the property
        // value.
        props.setObject("global.news.markednews", markedNews); //$NON-NLS-1$

        //  Named Custom News
        Collection filters = namedCustomNews.values();
        // Only user-defined filters are saved; predefined and hot news filters always come from
        // the initial properties.
        if(filters != null)
        {
            // j counts only non-null filters, so saved indices run 0..j-1 without gaps in name
            // order, matching what loadSettings reads.
            int j = 0;
            for(Iterator iter = filters.iterator(); iter.hasNext(); )
            {
                NamedCustomNewsFilterInfo ncnfi = (NamedCustomNewsFilterInfo) iter.next();
                if(ncnfi != null)
                {
                    LCSessionProperties subProps = ncnfi.toSessionProperties();
                    // Keys already stored under a higher index by an earlier save are not removed
                    // here.
                    props.addAllWithPrefix(subProps, "global.news.namedfilters" + j + "."); //$NON-NLS-1$ //$NON-NLS-2$
                    j++;
                }
            }
            // The count written equals the number of filters saved, so loadSettings reads exactly
            // those entries.
            props.setInt("global.news.namedfilters.count", j); //$NON-NLS-1$
        }
    }

  /**
   * Set the default news counts to start with.    
   * @param count the default count to use
   */
  public static void setDefaultNewsCount(long count)
  {
    // Passes the count straight to NewsTableModel.
    NewsTableModel.setDefaultNewsCount(count);
  }
    
    /**
     * Encapsulates information about a news service
     */
    public static final class ServiceInfo
    {
        /**
         * Label text built once in the constructor and returned by toString for display.
         */
        private StandardNewsService service;
        private String label;

        /**
         * Private, so only loadServices creates instances.
         */
        private ServiceInfo(StandardNewsService service)
        {
            this.service = service;

            String desc = service.getDescription();
            //  pad the name with spaces up to 6 characters, before using description
            int add = 6 - service.getName().length();
            String spc = ""; //$NON-NLS-1$
            // Pads names shorter than 6 characters; for "DJ", 6 - 2 = 4 spaces are added, and
            // names of 6 or more characters get none.
            for(int i = 0; i < add; i++)
            {
                spc += " "; //$NON-NLS-1$
            }
            // Each pair of spaces in the description is removed, so "a   b" (three spaces) becomes
            // "a b"; the label for "DJ" reads "DJ    " followed by the description.
            this.label = service.getName() + spc + desc.replaceAll("  ", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Return the associated StandardNewsService object
         *
         * @return the StandardNewsService object
         */
        public final StandardNewsService getService()
        {
            return service;
        }

        /**
         * Return the information string for this ServiceInfo
         *
         * @return the information string for this ServiceInfo
         */
        @Override
        public final String toString()
        {
            return label;
        }
    }

    /**
     * Special identifier for NewsManager tree root node.
     */
    public static final class RootNodeObject
    {

        /**
         * Tree renderers show a node's user object through toString, so the root displays the
         * localized "comp.news.allcat" text.
         */
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.news.allcat"); //$NON-NLS-1$
        }
    }

    /**
     * One hot news rule: a set of lowercased service names, a regular expression over the
     * lowercased category, and a maximum age in milliseconds.
     */
    static final class HotNewsFilter
    {
        final Set services = new HashSet();
        final String categoryPattern;
        final long validMillis;
        
        /**
         * The services string is a comma list, and validMins is the allowed age in minutes.
         */
        public HotNewsFilter(String services, String category, int validMins)
        {
            // Lowercased before splitting so that matchesHotNews can compare against the
            // lowercased story service.
            String[] split = CommonUtils.splitByComma(services.toLowerCase());
            this.services.addAll(Arrays.asList(split));
            categoryPattern = category;
            // The product is computed in int before widening to long, so validMins must stay at or
            // below 35791; the default 2880 gives 172,800,000 ms.
            validMillis =  (60 * validMins * 1000);
        }
    }


    /**
     * Runs after the field initializers above, so hotNewsFilters already exists when the default
     * filter is added.
     */
    static
    {
        // Matches any category string that contains "n/hot" as a whole token, for the listed
        // services, for stories up to 48 hours old.
        hotNewsFilters.add(new HotNewsFilter("DT,DX,DU,DN,DS,DR,DE,DF,DJ,DC,EN,ER,AL,CB,CA,CX,CS,DA,CM,DP,DQ", ".*\\bn/hot\\b.*", 2880));//$NON-NLS-1$ //$NON-NLS-2$
    }
}
