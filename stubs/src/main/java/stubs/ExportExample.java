package stubs;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.publisher.distribution.FolderCollectionDistribution;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;

import java.io.File;

import org.springframework.beans.BeanUtils;

/**
 * Stand-in for the host that exports a collection distribution to a luna server: makes the
 * exporter as its bean container would (its constructor is private), logs in, reads the
 * collection, exports it and its records, commits and prints the count the server then gives.
 * Arguments: user password [distribution folder [institution id, collection id, unique
 * collection id]]; the server is the las at localhost, port las.port (default 8180).
 */
public class ExportExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: ExportExample <user> <password> [folder [institutionId collectionId uniqueCollectionId]]");
            System.exit(2);
        }
        String folder = args.length > 2 ? args[2] : "stubs/sample/distribution";
        String las = "http://localhost:" + Integer.getInteger("las.port", 8180) + "/las";
        String media = las + "/publisher/media/";

        LunaMediaCollectionExporter exporter = BeanUtils.instantiateClass(LunaMediaCollectionExporter.class);
        exporter.setHttpClientFactory(new LunaHttpClientFactory());
        exporter.setCollectionDistribution(new FolderCollectionDistribution(new File(folder)));
        exporter.setLoginURL(las + "/login.htm");
        exporter.setTemplateURL(media + "template");
        exporter.setMediaRecordURL(media + "record");
        exporter.setMediaRecordsURL(media + "records");
        exporter.setMediaCollectionRecordsURL(media + "collection/records");
        exporter.setAuthUsername(args[0]);
        exporter.setAuthPassword(args[1]);

        if (!exporter.login())
        {
            System.err.println("login refused at " + exporter.getLoginURL());
            System.exit(1);
        }
        MediaCollection mc = args.length > 5
                ? exporter.readMediaCollection(args[3], Long.parseLong(args[4]), Long.parseLong(args[5]))
                : exporter.readMediaCollection("sample", 1, 1);
        exporter.export(mc);
        exporter.exportFromCollectionDistribution(null);
        exporter.commit();
        System.out.println("collection " + mc.getId() + " (" + mc.getCollectionName() + "): "
                + exporter.queryMediaCount(mc.getId()) + " records at the server");
    }
}
