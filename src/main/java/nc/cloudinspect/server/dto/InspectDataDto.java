/*
 * Holds a service number, nchome, an existence flag and a fastjson JSONArray, with
 * Lombok-generated accessors and both constructors.
 */
package nc.cloudinspect.server.dto;

import com.alibaba.fastjson.JSONArray;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InspectDataDto {
    private String servicenum;
    private String nchome;
    private boolean existsFlag;
    private JSONArray datas;
}
