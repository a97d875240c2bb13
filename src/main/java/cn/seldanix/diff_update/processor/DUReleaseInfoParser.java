/*
 * Works out which patch releases lead from the running version to the newest one, using a release
 * catalogue XML fetched from the base URL held by the DUBaseInfo singleton. parseRelatedInfo
 * matches the configured branch to a chain of ancestor branches, finds the current release id,
 * reads the patch application name, and follows preid links forward to build an ordered patch list
 * and its silent and straight flags. parseDetailInfos must run after it succeeds: it downloads one
 * detail XML per patch into the cache path, adds per-library details to each patch entry, then
 * folds them into one entry per library. Each step reports its outcome as a RetCode, and getters
 * expose the fields it fills.
 */
package cn.seldanix.diff_update.processor;

import android.util.Log;

import cn.seldanix.diff_update.processor.DiffUpdateReturnCode.RetCode;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DUReleaseInfoParser {
    
    final private String TAG = "DiffUpdate";
    
    /**
     * Appended directly to the base URL, so the base URL is expected to end with its own
     * separator.
     */
    final private String mRelatedInfoName = "related-info.xml";

    /**
     * Ordered oldest to newest, starting with the release that follows the current one; stays null
     * when no release follows it.
     */
    private JSONArray mPatchInfoList = null;
    
    /**
     * Rebuilt from scratch by each checkAndMakePatchMap call; holds one object per library name.
     */
    private JSONArray mPatchDetailsMap = null;
    
    private String mPatchAppName = null;
    /*true when no patch in the list enforces the update.*/
    private boolean mSilentUpdate = false;
    /*true when any patch in the list is marked as straight.*/
    private boolean mStraightUpdate = false;
    /*release id of the current version.*/
    private String mReleaseId = null;
    
    public DUReleaseInfoParser() {
    }
    
    /**
     * The steps run in a fixed order, because each one uses the result of the one before: branch
     * chain, then current release id, then patch app, then the forward patch list. Any failure
     * returns a specific error code and leaves the later fields unset; RETCODE_STAT_Latest means
     * no newer release exists.
     */
    public RetCode parseRelatedInfo() throws Exception {

        String base_url = DUBaseInfo.getInstance().getBaseUrl();
        String version_no = DUBaseInfo.getInstance().getVersionNo();

        Log.d(TAG, "get and parse " + base_url + mRelatedInfoName);
        Document relatedinfo_doc = parseXml(base_url + mRelatedInfoName);
        if (relatedinfo_doc == null) {
            Log.e(TAG, "parse " + mRelatedInfoName + " failed.");
            return RetCode.RETCODE_ERR_ParseXml;
        }
        
        Log.d(TAG, "get and convert branch hierarchy from " + mRelatedInfoName);
        JSONArray branch_hierarchy = getBranchHierarchy(relatedinfo_doc);
        if (branch_hierarchy == null) {
            Log.e(TAG, "get branch hierarchy failed.");
            return RetCode.RETCODE_ERR_XmlFormat;
        }
        
        Log.d(TAG, "check current version and release id from " + mRelatedInfoName);
        // Index 0 of the hierarchy is the matched branch and higher indices are its ancestors, so
        // the most specific branch that has a release for this version wins.
        for (int idx = 0; idx < branch_hierarchy.length(); ++idx) {
            String expression = "/root/related/releases/release[@version='" + version_no + "' and @branch='"
                    + branch_hierarchy.getJSONObject(idx).getString("name") + "']";
            Node branch_node = getXmlNodeByXpath(relatedinfo_doc, expression);
            
            if (null != branch_node) {
                mReleaseId = branch_node.getAttributes().getNamedItem("id").getNodeValue();
                break;
            }
        }
        
        // The whole catalogue is written to the log on this failure so the version and branch
        // mismatch can be inspected.
        if (mReleaseId == null || mReleaseId.isEmpty()) {
            Log.e(TAG, "can't get old version id.");
            
            //print relatedinfo.xml
            Transformer xml_transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            xml_transformer.transform(new DOMSource(relatedinfo_doc.getDocumentElement()), new StreamResult(sw));
            Log.d(TAG, sw.toString());
            return RetCode.RETCODE_ERR_VersionMatch;
        }
        
        Log.d(TAG, "get patch application from related-info.xml");
        // Uses the nearest branch that declares patchapp; for example, if the matched branch has
        // none but its parent does, the parent's value is used.
        for (int idx = 0; idx < branch_hierarchy.length(); ++idx)
        {
            if (!branch_hierarchy.getJSONObject(idx).optString("patchapp").isEmpty()) {
                mPatchAppName = branch_hierarchy.getJSONObject(idx).getString("patchapp");
                break;
            }
        }
        
        if (mPatchAppName == null || mPatchAppName.isEmpty()) {
            Log.e(TAG, "can't get patch app name.");
            return RetCode.RETCODE_ERR_GetPatchApp;
        }
        
        Log.d(TAG, "get and convert patch list info from " + mRelatedInfoName);
        // A null result means no branch in the chain has a release whose preid equals the current
        // id.
        mPatchInfoList = getPatchInfoList(relatedinfo_doc, branch_hierarchy);
        if (mPatchInfoList == null) {
            return RetCode.RETCODE_STAT_Latest;
        }
        
        // Starts as silent and any single enforcing patch clears it; mStraightUpdate is only ever
        // set to true here, never back to false.
        mSilentUpdate = true;
        for (int idx = 0; idx < mPatchInfoList.length(); ++idx) {
            
            if (mPatchInfoList.getJSONObject(idx).optBoolean("enforcement")) {
                mSilentUpdate = false;
            }
            
            if (mPatchInfoList.getJSONObject(idx).optBoolean("straight")) {
                mStraightUpdate = true;
            }
        }
        
        Log.d(TAG, "mPatchInfoList = " + mPatchInfoList.toString());
        
        return RetCode.RETCODE_STAT_HasUpdatedData;
    }

    @SuppressWarnings("deprecation")
    public RetCode parseDetailInfos() throws Exception {

        Log.d(TAG, "downloading all detail info xml files.");

        String base_url = DUBaseInfo.getInstance().getBaseUrl();
        String cache_path = DUBaseInfo.getInstance().getCachePath();

        int ret = DUPackageFinder.bulkDownloadSync(mPatchInfoList, base_url, cache_path, null);
        if (0 != ret) {
            Log.e(TAG, "failed to download detail info xml files.");
            return RetCode.RETCODE_ERR_Network;
        }

        Log.d(TAG, "parse and convert patch details from detail info xml files.");
        for (int idx = 0; idx < mPatchInfoList.length(); ++idx) {
            JSONObject patch_info = mPatchInfoList.getJSONObject(idx);
            
            // The cached copy is opened through a file URI rather than fetched again from the
            // network.
            Document doc = parseXml("file://" + patch_info.getString("local_path"));
            if (doc == null) {
                Log.e(TAG, "parse " + patch_info.getString("url") + " failed.");
                return RetCode.RETCODE_ERR_ParseXml;
            }
            
            // Stops at the first detail file that does not match its release or lists an
            // unexpected library; entries processed earlier keep the libraries array they were
            // given.
            ret = appendPatchDetails(doc, patch_info);
            if (0 != ret) {
                Log.e(TAG, patch_info.getString("url") + " format is not correct.");
                return RetCode.RETCODE_ERR_XmlFormat;
            }
        }

        Log.d(TAG, "checking download result and make patch map.");
        // The map can only be built once every patch entry carries its libraries array.
        RetCode ret_code = checkAndMakePatchMap();
        if (RetCode.RETCODE_NoError != ret_code) {
            Log.e(TAG, "failed to make patch map.");
            return ret_code;
        }

        return RetCode.RETCODE_NoError;
    }
    
    /**
     * Also true before parseRelatedInfo has run, since the list starts as null.
     */
    public boolean isLatestVersion() {
        return (mPatchInfoList == null);
    }
    
    /**
     * Overrides the flag computed by parseRelatedInfo; a later parseRelatedInfo call recomputes
     * it.
     */
    public void setSilentUpdate(boolean silent) {
        mSilentUpdate = silent;
    }
    
    public void setStraightUpdate(boolean straight) {
        mStraightUpdate = straight;
    }
    
    public boolean isSilentUpdate() {
        return mSilentUpdate;
    }
    
    public boolean isStraightUpdate() {
        return mStraightUpdate;
    }

    public JSONArray getPatchInfoList() {
      return mPatchInfoList;
    }
    
    public JSONArray getPatchDetailsMap() {
        return mPatchDetailsMap;
      }
    
    /**
     * The last entry is the newest release because the list is built by following preid links
     * forward from the current release.
     */
    public String getLatestVersion() throws JSONException {
        return mPatchInfoList.getJSONObject(mPatchInfoList.length() - 1).getString("version");
    }
    
    public String getPatchAppName() {
        return mPatchAppName;
    }
    
    /**
     * Tries the full branch name first, then drops trailing "-suffix" parts one at a time. For
     * "main-foo-bar" it tries "main-foo-bar", then "main-foo", then "main". After "main", which
     * has no dash, the loop ends and null is returned if nothing matched.
     */
    private JSONArray getBranchHierarchy(Document relatedinfo_doc) {
        JSONArray branch_hierarchy = null;
        String branch_name = DUBaseInfo.getInstance().getBranchName();
        
        while (branch_name != null) {
            branch_hierarchy = tryMatchBranchHierarchy(relatedinfo_doc, branch_name);
            if (branch_hierarchy != null) {
                break;
            }
            // strip the last "-suffix"; stop when there is nothing left to strip
            int dash_idx = branch_name.lastIndexOf('-');
            branch_name = dash_idx < 0 ? null : branch_name.substring(0, dash_idx);
        }
        return branch_hierarchy;
    }

    /**
     * Finds the named branch element at any depth under branches, then walks up through parent
     * elements while they are still named "branch". For example, a nested "b" inside "a" gives [b,
     * a], and the walk stops at the enclosing branches element. Any exception, such as a branch
     * without a name attribute, makes the whole result null.
     */
    private JSONArray tryMatchBranchHierarchy(Document relatedinfo_doc, String branch_name) {
        JSONArray branch_hierarchy = null;
        
        String expression = "/root/related/branches//branch[@name='" + branch_name + "']";
        Node branch_node = getXmlNodeByXpath(relatedinfo_doc, expression);
        if (null == branch_node) {
            return null;
        }
        
        try {
            branch_hierarchy = new JSONArray();
            // The idx counter only positions entries in order; the walk ends on the parent's node
            // name, not on a count.
            for (int idx = 0; null != branch_node && branch_node.getNodeName().equals("branch"); idx++) {
                
                JSONObject branch_obj = new JSONObject();
                
                NamedNodeMap attribs = branch_node.getAttributes();
                
                String attrib_val = attribs.getNamedItem("name").getNodeValue();
                branch_obj.put("name", attrib_val);
                
                if (null != attribs.getNamedItem("patchapp")) {
                    attrib_val = attribs.getNamedItem("patchapp").getNodeValue();
                    branch_obj.put("patchapp", attrib_val);
                }

                branch_hierarchy.put(idx, branch_obj);
                
                branch_node = branch_node.getParentNode();
            }
            
            Log.i(TAG, "branch hierarchy depth:" + branch_hierarchy.length());
            
        } catch (Exception e) {
            Log.d(TAG, "Can't get branch <" + branch_name + "> from related info file.");
            return null;
        }
        return branch_hierarchy;
    }

    /**
     * Walks the release chain forward from the current id. For example, if the current id is 10, a
     * release with preid 10 and id 11 is added, then one with preid 11 and id 12. The walk ends
     * when no successor is found or a successor has no id. An empty result is turned into null so
     * callers can test for "latest" with a single null check.
     */
    private JSONArray getPatchInfoList(Document relatedinfo_doc, JSONArray branch_hierarchy) throws JSONException {
        JSONArray patch_list = new JSONArray();
        String id = mReleaseId;
        
        for(int idx = 0; !id.isEmpty(); ++idx)
        {
            JSONObject patch_obj = getUpdateReleaseInfo(relatedinfo_doc, branch_hierarchy, id);
            if (null == patch_obj) {
                break;
            }
            
            patch_list.put(idx, patch_obj);
            // optString yields an empty string when the id key is missing, which ends the loop
            // condition.
            id = patch_obj.optString("id");
        }
        
        if (0 == patch_list.length()) {
            patch_list = null;
        }
        
        return patch_list;
    }
    
    /**
     * Merges libraries across patches by name. The size and url fields, as well as latestmd5, are
     * overwritten by each later patch, so they end up describing the newest one. currmd5 keeps the
     * premd5 of the first patch that touches the library. For example, a library changed by
     * patches 11 and 12 gets patch 11's premd5 as currmd5, patch 12's sufmd5 as latestmd5, and two
     * entries in its libraries array, in patch order.
     */
    private RetCode checkAndMakePatchMap() throws JSONException {
        
        mPatchDetailsMap = new JSONArray();
        
        /*
         * merge the libraries of all patches into one map entry per library name,
         * each entry collecting the patches of that library in order.
        */
        for(int idx = 0; idx < mPatchInfoList.length(); ++idx)
        {
            JSONObject patch_info = mPatchInfoList.getJSONObject(idx);
            
            String detail_url = patch_info.getString("url");
            // The directory part of the detail file URL, kept up to and including the last slash;
            // "a/b/detail.xml" gives "a/b/".
            String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + '/';
            
            int libraries_length = patch_info.getJSONArray("libraries").length();
            
            for(int arrayidx = 0; arrayidx < libraries_length; ++arrayidx)
            {
                JSONObject library_info = patch_info.getJSONArray("libraries").getJSONObject(arrayidx);

                String patch_name = library_info.getString("name");
                
                JSONObject patch_obj = null;
                // Linear search by name over the entries built so far; map order follows the first
                // appearance of each library.
                for(int mapidx = 0; mapidx < mPatchDetailsMap.length(); ++mapidx)
                {
                    JSONObject obj = mPatchDetailsMap.getJSONObject(mapidx);
                    if (obj.getString("name").equals(patch_name)) {
                        patch_obj = obj;
                        break;
                    }
                }
                
                if (null == patch_obj) {
                    patch_obj = new JSONObject();
                    mPatchDetailsMap.put(patch_obj);
                }

                patch_obj.put("name", patch_name);
                patch_obj.put("size", library_info.getLong("size"));
                patch_obj.put("url", detail_baseurl + library_info.getString("tarball"));
                
                //keep the md5 from the first patch as the current version md5.
                if (patch_obj.optString("currmd5", "").isEmpty()) {
                    patch_obj.put("currmd5", library_info.getString("premd5"));
                }
                
                patch_obj.put("latestmd5", library_info.getString("sufmd5"));
                
                JSONArray patch_array = patch_obj.optJSONArray("libraries");
                
                if (null == patch_array) {
                    patch_array = new JSONArray();
                    patch_obj.put("libraries", patch_array);
                }
                
                JSONObject patch = new JSONObject();
                
                patch.put("patchmd5", library_info.getString("patchmd5"));
                patch.put("patchsize", library_info.getString("patchsize"));
                patch.put("url", library_info.getString("url"));
                
                patch_array.put(patch_array.length(), patch);
            }
        }
        
        Log.d(TAG, "mPatchMap = " + mPatchDetailsMap.toString());
        
        return RetCode.RETCODE_NoError;
    }

    /**
     * Checks the branches in hierarchy order and returns the first release whose preid equals id,
     * or null when none match or a query fails. A missing version, branch, id or preid attribute
     * on the matched node makes this method throw instead of returning null. The release element's
     * text is taken as the URL of its detail file.
     */
    private JSONObject getUpdateReleaseInfo(Document relatedinfo_doc, JSONArray branch_hierarchy, String id) throws JSONException {
        JSONObject patch_obj = null;
        Node patch_node = null;
        
        try {
            for(int idx = 0; idx < branch_hierarchy.length(); ++idx)
            {
                String branch = branch_hierarchy.getJSONObject(idx).getString("name");
                String expression = "/root/related/releases/release[@branch='" + branch + "' and @preid='" + id + "']";
                patch_node = getXmlNodeByXpath(relatedinfo_doc, expression);
                
                if (null != patch_node) {
                    break;
                }
            }
            
            if (null == patch_node) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
            
        patch_obj = new JSONObject();
        
        NamedNodeMap attribs = patch_node.getAttributes();
        
        String attrib_val = attribs.getNamedItem("version").getNodeValue();
        patch_obj.put("version", attrib_val);

        attrib_val = attribs.getNamedItem("branch").getNodeValue();
        patch_obj.put("branch", attrib_val);

        attrib_val = attribs.getNamedItem("id").getNodeValue();
        patch_obj.put("id", attrib_val);
        
        attrib_val = attribs.getNamedItem("preid").getNodeValue();
        patch_obj.put("preid", attrib_val);

        attrib_val = patch_node.getTextContent().trim();
        patch_obj.put("url", attrib_val);
        
        // The enforcement and straight keys are added only when true, so a missing key reads back
        // as false through optBoolean.
        Node option_node = attribs.getNamedItem("enforcement");
        if (null != option_node && Boolean.parseBoolean(option_node.getNodeValue())) {
            patch_obj.put("enforcement", true);
        }
        
        option_node = attribs.getNamedItem("straight");
        if (null != option_node && Boolean.parseBoolean(option_node.getNodeValue())) {
            patch_obj.put("straight", true);
        }
        return patch_obj;
    }
    
    /**
     * Returns 0 on success or -1 when the detail file does not describe this release or holds
     * unexpected data. The version must parse as an integer, otherwise a NumberFormatException is
     * thrown. patch_info gains its libraries array only when every check passes.
     */
    private int appendPatchDetails(Document detail_doc, JSONObject patch_info) throws JSONException {
        
        int patch_ver = Integer.parseInt(patch_info.getString("version"));
        
        String expression = "/release[@version='" + patch_ver + "' and @branch='" + patch_info.getString("branch") + "']";
        Node release_node = getXmlNodeByXpath(detail_doc, expression);
        if (release_node == null) {
            return -1;
        }
        
        // An XPath node-set result is an empty list when nothing matches; null comes back only
        // when evaluation fails.
        expression = "/release/libraries/library";
        NodeList library_list = getXmlNodeSetByXpath(detail_doc, expression);
        if (library_list == null) {
            return -1;
        }
        
        JSONArray libraries_details = new JSONArray();
        
        String detail_url = patch_info.getString("url");
        String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + '/';
        
        for (int idx = 0; idx < library_list.getLength(); ++idx) {
            Node library_node = library_list.item(idx);
            
            JSONObject library_obj = new JSONObject();
            
            // Releases numbered above 3270 describe each library with child elements; those at or
            // below use attributes on the library element.
            if (patch_ver > 3270) {
                NodeList childlist = library_node.getChildNodes();
                for (int cidx = 0; cidx < childlist.getLength(); ++cidx) {
                    
                    Node nodeinfo = childlist.item(cidx);
                    
                    // Whitespace text and comments between child elements are skipped; only
                    // element children are read.
                    if (nodeinfo.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    
                    String nodename = nodeinfo.getNodeName();
                    String nodecontent = nodeinfo.getTextContent().trim();
                    if (nodename.equals("name")) {
                        library_obj.put("name", nodecontent);
                    } else if (nodename.equals("size")) {
                        library_obj.put("size", Long.parseLong(nodecontent));
                    } else if (nodename.equals("tarball")) {
                        library_obj.put("tarball", nodecontent);
                    } else if (nodename.equals("patchname")) {
                        library_obj.put("patchname", nodecontent);
                        library_obj.put("url", detail_baseurl + nodecontent);
                    } else if (nodename.equals("patchsize")) {
                        library_obj.put("patchsize", Long.parseLong(nodecontent));
                    } else if (nodename.equals("patchmd5")) {
                        library_obj.put("patchmd5", nodecontent);
                    } else if (nodename.equals("premd5")) {
                        library_obj.put("premd5", nodecontent);
                    } else if (nodename.equals("sufmd5")) {
                        library_obj.put("sufmd5", nodecontent);
                    }
                    else {
                        Log.e(TAG, "unknown details info node name:" + nodename);
                        return -1;
                    }
                }
            } else {
                // In this form the name doubles as the tarball name, and the element text holds
                // the patch file name relative to the detail file's directory.
                NamedNodeMap attribs = library_node.getAttributes();
                String attrib_val = attribs.getNamedItem("name").getNodeValue();
                library_obj.put("name", attrib_val);
                library_obj.put("tarball", attrib_val);
        
                library_obj.put("size", Long.parseLong(attribs.getNamedItem("size").getNodeValue()));
                library_obj.put("patchsize", Long.parseLong(attribs.getNamedItem("patchsize").getNodeValue()));
                
                attrib_val = attribs.getNamedItem("patchmd5").getNodeValue();
                library_obj.put("patchmd5", attrib_val);
        
                attrib_val = attribs.getNamedItem("premd5").getNodeValue();
                library_obj.put("premd5", attrib_val);
                
                attrib_val = attribs.getNamedItem("sufmd5").getNodeValue();
                library_obj.put("sufmd5", attrib_val);
                
                attrib_val = library_node.getTextContent().trim();
                library_obj.put("url", detail_baseurl + attrib_val);
            }
            
            libraries_details.put(library_obj);
        }
        
        // Every library in the detail file must appear in the configured libraries list; a single
        // unknown name fails the whole patch.
        String[] libnames = DUBaseInfo.getInstance().getLibrariesList();
        List<String> alllibs_list = Arrays.asList(libnames);
        for(int idx = 0; idx < libraries_details.length(); ++idx)
        {
            JSONObject lib_detail = libraries_details.getJSONObject(idx);
            if (!alllibs_list.contains(lib_detail.getString("name"))) {
                return -1;
            }
        }
        
        patch_info.put("libraries", libraries_details);
        
        return 0;
    }

    /**
     * Parsing is namespace-aware, and external entities are switched off where the parser supports
     * it. If a feature is not supported, parsing still goes ahead with the default settings. Parse
     * and I/O errors are thrown to the caller, not turned into a null result.
     */
    private Document parseXml(String url) throws Exception {
        DocumentBuilderFactory dom_factory = DocumentBuilderFactory.newInstance();
        dom_factory.setNamespaceAware(true);
        // do not resolve external entities where the parser supports turning them off
        try {
            dom_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dom_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Log.d(TAG, "parser does not support disabling external entities.");
        }
        DocumentBuilder builder = dom_factory.newDocumentBuilder();
        return builder.parse(url);
    }
    
    /**
     * Compiles the expression on every call and returns the first matching node in document order,
     * or null when nothing matches or evaluation fails. The logged message always names the
     * configured branch, whatever query failed.
     */
    private Node getXmlNodeByXpath(Document doc, String expression) {
        Node node = null;
        try{
            XPathFactory xFactory = XPathFactory.newInstance();
            XPath xpath = xFactory.newXPath();
            XPathExpression expr = xpath.compile(expression);
            node = (Node) expr.evaluate(doc, XPathConstants.NODE);
        } catch (Exception e) {
            Log.e(TAG, "Can't get branch <" + DUBaseInfo.getInstance().getBranchName() + "> from related info file.");
        }
        return node;
    }
    
    /**
     * Same as getXmlNodeByXpath but returns every match; it is null only when compiling or
     * evaluating the expression throws.
     */
    private NodeList getXmlNodeSetByXpath(Document doc, String expression) {
        NodeList nodeset = null;
        try{
            XPathFactory xFactory = XPathFactory.newInstance();
            XPath xpath = xFactory.newXPath();
            XPathExpression expr = xpath.compile(expression);
            nodeset = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.e(TAG, "Can't get branch <" + DUBaseInfo.getInstance().getBranchName() + "> from related info file.");
        }
        return nodeset;
    }
}
